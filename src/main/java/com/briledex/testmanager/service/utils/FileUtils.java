/*
 * Creates temporary files and directories, and extracts each entry of a ZIP stream into a
 * temporary file, returning one input stream per entry. Temp files are marked for deletion when
 * the JVM exits, and IO failures during creation are rethrown as RuntimeException.
 */
package com.briledex.testmanager.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Uses tempDir when given, creating it first if it is missing; otherwise the system's default
     * temp directory is used.
     */
    public static File createTempFile(String prefix, String suffix, File tempDir) {
        File file = null;
        try {
            if(tempDir != null) {
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                file = File.createTempFile(prefix, suffix, tempDir);
            } else {
                file = File.createTempFile(prefix, suffix);
            }
        } catch (IOException e) {
            // File.delete removes a directory only when it is empty.
            if(tempDir != null) {
                //Delete it because it will not be use
                tempDir.delete();
            }
            throw new RuntimeException(e);
        } finally {
            if(file != null) {
                file.deleteOnExit();
            }
        }
        return file;
    }

    public static File createTempDir(String prefix, String suffix) {
        try {
            // The temp file is created only to reserve a unique path; it is then deleted and a
            // directory is made at that path.
            File tempDir = File.createTempFile(prefix, suffix);
            tempDir.delete();
            tempDir.mkdir();
            return tempDir;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one stream per entry, in archive order. Each entry's bytes are first copied to a
     * temp file and then read back through a stream opened on that file.
     */
    public static List<InputStream> readZipFile(InputStream zipFile) throws IOException {
        List<InputStream> inputStreams = new ArrayList<>();

        ZipInputStream zipInputStream = new ZipInputStream(zipFile);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        while (zipEntry != null) {
            File tempFile = FileUtils.createTempFile("tm4j", "zip", null);
            InputStream inputStreamEntry = getInputStreamEntry(zipInputStream, tempFile);
            inputStreams.add(inputStreamEntry);
            tempFile.delete();
            zipEntry = zipInputStream.getNextEntry();
        }

        return inputStreams;
    }

    private static InputStream getInputStreamEntry(ZipInputStream zipInputStream, File tempFile) throws FileNotFoundException, IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        int size = 0;
        byte[] buffer = new byte[1024];
        // read on a ZipInputStream stops at the end of the current entry, so this loop copies just
        // one entry.
        while ((size = zipInputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, size);
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        // The input stream is opened only after the output is flushed and closed, so it reads the
        // complete copy.
        return new FileInputStream(tempFile);
    }

}

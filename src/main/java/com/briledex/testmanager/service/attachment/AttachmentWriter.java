/*
 * Writes an uploaded stream to a file named with a random UUID, in either the temporary or the
 * permanent attachments directory from AttachmentConfiguration. It then creates and saves an
 * AttachmentEntity recording the display name, stored file name, byte count, user key, MIME type
 * and temporary flag. persistTemporary and persist differ only in the directory, a null project id
 * and the temporary flag. The file is written before the row exists, and a failed write deletes
 * the partial file and throws, so no row is created. Instances come from AttachmentWriterBuilder,
 * and the single stream is consumed by the first persist call.
 */
package com.briledex.testmanager.service.attachment;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.java.ao.DBParam;

import org.apache.commons.io.IOUtils;

public class AttachmentWriter {
    private final String name;
    private final InputStream inputStream;
    private final String userKey;
    private final ActiveObjects activeObjects;
    private final AttachmentConfiguration attachmentConfiguration;
    private final String mimeType;

    AttachmentWriter(String name, InputStream inputStream,
                     String userKey, String mimeType, ActiveObjects activeObjects,
                     AttachmentConfiguration attachmentConfiguration) {

        this.name = name;
        this.inputStream = inputStream;
        this.userKey = userKey;
        this.mimeType = mimeType;
        this.attachmentConfiguration = attachmentConfiguration;
        this.activeObjects = activeObjects;
    }

    public AttachmentEntity persistTemporary() {
        return internalPersist(null, true);
    }

    public AttachmentEntity persist(Integer projectId) {
        return internalPersist(projectId, false);
    }

    /**
     * A random UUID string is used as the on-disk name, so uploads that share a display name never
     * overwrite each other's files.
     */
    public static String createFileName() {
        return UUID.randomUUID().toString();
    }

    private AttachmentEntity internalPersist(Integer projectId, boolean isTemporary) {
        String fileName = createFileName();

        // The byte count returned by the copy becomes the entity's fileSize.
        long fileSize = saveFile(inputStream, getAttachmentFile(isTemporary, fileName));

        AttachmentEntity attachmentEntity = activeObjects.create(AttachmentEntity.class, new DBParam[0]);

        fillAttachmentEntity(projectId, fileName, fileSize, attachmentEntity, isTemporary);

        attachmentEntity.save();

        return attachmentEntity;
    }

    private void fillAttachmentEntity(Integer projectId, String fileName, long fileSize,
                                      AttachmentEntity attachmentEntity, boolean isTemporary) {

        attachmentEntity.setProjectId(projectId);
        attachmentEntity.setCreatedOn(DateUtils.getCurrentUTCDate());
        attachmentEntity.setName(name);
        attachmentEntity.setTemporary(isTemporary);
        attachmentEntity.setFileName(fileName);
        attachmentEntity.setFileSize(fileSize);
        attachmentEntity.setUserKey(userKey);
        attachmentEntity.setMimeType(mimeType);
    }

    private File getAttachmentFile(boolean isTemporary, String fileName) {
        File file = new File(getAttachmentDir(isTemporary), fileName);
        if (isTemporary) {
            // Temporary files are marked for removal when the JVM exits normally.
            file.deleteOnExit();
        }

        return file;
    }

    private File getAttachmentDir(boolean isTemporary) {
        // Missing directories, including their parents, are created on first use.
        File rootDir = isTemporary ? attachmentConfiguration.getAttachmentsTempDir() : attachmentConfiguration.getAttachmentsDir();

        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return rootDir;
    }

    /**
     * Wraps the checked IOException in a RuntimeException after deleting whatever was partly
     * written.
     */
    private long saveFile(InputStream uploadedInputStream, File serverLocation) {
        try {
            return copyStreams(uploadedInputStream, serverLocation);
        } catch (IOException e) {
            serverLocation.delete();
            throw new RuntimeException("Error writing attachment file", e);
        }
    }

    /**
     * copyLarge returns the byte count as a long, so files over 2 GB are sized correctly. The
     * output file is flushed and closed in all cases; the input stream stays open for its owner to
     * close.
     */
    private long copyStreams(InputStream uploadedInputStream, File serverLocation) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(serverLocation);
            return IOUtils.copyLarge(uploadedInputStream, outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }
}

/*
 * Checks an uploaded CSV without changing it: the stream is copied to a temp file, the first
 * record is read, and the file itself is returned.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class CsvFileTransformer implements FileTransformer {

    private final String name;

    public CsvFileTransformer(String name) {
        this.name = name;
    }

    @Override
    public File executeTransformation(InputStream inputStream, File tempDir) throws UnparseableFileException, EmptyFileException {
        File file;
        try {
            file = FileTransformerUtils.inputStreamToFile(inputStream, tempDir, name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return executeTransformation(file);
    }

    @Override
    public File executeTransformation(File file) throws UnparseableFileException, EmptyFileException {
        CSVReader csvReader;
        try {
            csvReader = new CSVReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        try {
            // readNext gives null when there is no record, so a file with no rows is rejected as
            // empty.
            if (csvReader.readNext() == null) {
                throw new EmptyFileException("CSV file has no content.");
            }
        } catch (IOException e) {
            throw new UnparseableFileException(e);
        } finally {
            // The reader is closed whether the check passes or throws, and a failure to close is
            // dropped so it cannot hide the result.
            try {
                csvReader.close();
            } catch (IOException ignored) {
            }
        }

        return file;
    }
}

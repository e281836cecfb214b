/*
 * Accepts an uploaded project XML as it is: the stream is copied to a temp file under the given
 * name, checked to unmarshal with at least one test case, and that same file is returned.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BriledexTestsXmlFileTransformer implements FileTransformer {

    private final String name;

    public BriledexTestsXmlFileTransformer(String name) {
        this.name = name;
    }

    @Override
    public File executeTransformation(InputStream inputStream, File tempDir) throws EmptyFileException, UnparseableFileException {
        try {
            File briledexTestsFile = FileTransformerUtils.inputStreamToFile(inputStream, tempDir, name);
            return executeTransformation(briledexTestsFile);
        } catch (IOException e) {
            // Copy failures are not among the declared exceptions, so they surface unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public File executeTransformation(File file) throws UnparseableFileException, EmptyFileException {
        FileTransformerUtils.validateTestCaseCount(file);
        return file;
    }
}

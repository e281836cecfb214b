/*
 * Contract for checking or converting an upload: the stream form copies into tempDir, then hands
 * off to the file form.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import java.io.File;
import java.io.InputStream;

public interface FileTransformer {
    File executeTransformation(InputStream inputStream, File tempDir) throws UnparseableFileException, EmptyFileException;
    File executeTransformation(File file) throws UnparseableFileException, EmptyFileException;
}

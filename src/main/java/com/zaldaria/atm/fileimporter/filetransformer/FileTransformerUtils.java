/*
 * Shared helpers for the transformers: copying an upload to disk and checking that a file
 * unmarshals into a project with test cases.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import com.zaldaria.atm.fileimporter.BuilderUtils;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;
import com.zaldaria.atm.fileimporter.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;

class FileTransformerUtils {

    static void validateTestCaseCount(File file) throws EmptyFileException, UnparseableFileException {
        try {
            ProjectRoot projectRoot = BuilderUtils.unmarshall(file);
            // A well-formed project with zero test cases is still rejected, as empty rather than
            // unparseable.
            if (projectRoot.testCases.size() == 0) {
                throw new EmptyFileException("No test cases were found. Maybe the file is invalid.");
            }
        } catch (JAXBException | XMLStreamException e) {
            throw new UnparseableFileException("Error unmarshalling file. It seems to have an invalid format.", e);
        }
    }

    static File inputStreamToFile(InputStream inputStream, File tempDir, String name) throws IOException {
        // Always given an .xml suffix with name as prefix; the input stream is not closed here, so
        // closing it stays with the caller.
        File file = FileUtils.createTempFile(name, ".xml", tempDir);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        IOUtils.copyLarge(inputStream, fileOutputStream);
        fileOutputStream.close();
        return file;
    }
}

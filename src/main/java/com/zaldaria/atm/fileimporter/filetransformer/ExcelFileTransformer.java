/*
 * Checks an uploaded workbook without changing it: the stream is copied to a temp file and opened,
 * and the file is returned only if its first sheet has a row.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelFileTransformer implements FileTransformer{

    private final String name;

    public ExcelFileTransformer(String name) {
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
        Workbook workbook;
        try {
            // Opens read-only with no password, and any failure to open, whatever its cause, is
            // reported as unparseable.
            workbook = WorkbookFactory.create(file, null, true);
        } catch (Exception e) {
            throw new UnparseableFileException(e);
        }
        try {
            if (workbook.getNumberOfSheets() == 0) {
                throw new EmptyFileException("Excel file has no sheet.");
            }
            // Only rows actually stored in the sheet count, so a first sheet with no stored rows
            // is empty even if later sheets hold data.
            if (workbook.getSheetAt(0).getPhysicalNumberOfRows() == 0) {
                throw new EmptyFileException("First sheet of Excel file has no row.");
            }
        } finally {
            // Closed in finally so the workbook is released even when an empty-file exception
            // leaves the block.
            try {
                workbook.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        return file;
    }
}

/*
 * Writes query result tuples into a single-sheet HSSF workbook and saves it as a temporary .xls
 * file. It puts a header row of alias.name labels first and then one row per tuple, with each cell
 * taken from a column's formatter. The columns and temp directory must be set through the setters
 * before createFile is called.
 */
package com.briledex.testmanager.service.reports.export;

import com.briledex.testmanager.service.utils.FileUtils;
import com.querydsl.core.Tuple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TestResultsXLS {

    private List<Tuple> testResults;
    private File tempDir;
    private final Sheet sheet;
    private final Workbook wb;
    private Row currentRow;
    /**
     * These counters plus currentRow form the write cursor shared by the row and cell helpers;
     * rows advance on each new row, and cells reset to zero after each filled row.
     */
    private Integer currentRowNumber = 0;
    private Integer currentCellNumber = 0;
    private List<XLSColumn> columns;

    public TestResultsXLS(List<Tuple> testResults) {
        this.testResults = testResults;
        this.wb = new HSSFWorkbook();
        this.sheet = wb.createSheet();
    }

    public File createFile() throws IOException {
        buildXLS();
        File file = FileUtils.createTempFile("test-results-export", ".xls", tempDir);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            wb.write(outputStream);
        }
        return file;
    }

    /**
     * Trace for two results: the header fills row 0, then rows 1 and 2 take the results. Because a
     * new row is opened after each result, a row 3 is also created and left empty.
     */
    private void buildXLS() {
        buildHeader();
        createNewRow();
        testResults.forEach(testResult -> {
            buildRow(testResult);
            createNewRow();
            resetCurrentCellNumber();
        });
    }

    private void buildRow(Tuple tuple) {
        columns.forEach(column ->
                addCellToCurrentRow(column.getFieldFormatter().format(tuple))
        );
    }

    private void buildHeader() {
        createNewRow();
        columns.forEach(column ->
            addCellToCurrentRow(String.format("%s.%s", column.getAlias(), column.getName()))
        );
        resetCurrentCellNumber();
    }

    private void createNewRow() {
        currentRow = sheet.createRow(currentRowNumber);
        currentRowNumber++;
    }

    private void addCellToCurrentRow(String cellContent) {
        currentRow.createCell(currentCellNumber).setCellValue(cellContent);
        currentCellNumber++;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    private void resetCurrentCellNumber() {
        currentCellNumber = 0;
    }

    public void setColumns(List<XLSColumn> columns) {
        this.columns = columns;
    }
}

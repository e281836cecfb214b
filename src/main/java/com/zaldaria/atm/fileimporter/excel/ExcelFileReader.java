/*
 * Reads the first sheet of a workbook through Apache POI, fetching rows by index and turning cells
 * into strings. loadFile must run first, since it sets the sheet, row iterator and formula
 * evaluator. End of file is reached when the sheet has no rows or the current row is at or past
 * the last row holding a value, so trailing blank rows are never handed out. Values come back by
 * header name or zero-based column index, with blank and missing cells as null.
 */
package com.zaldaria.atm.fileimporter.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelFileReader implements SpreadsheetFileReader {

    private static final String DATE_DEFAULT_FORMAT = "yyyy-MM-dd";

    private Iterator<Row> rowIterator;
    private Row currentRow;
    private LinkedHashMap<String, Integer> headerColumnNames;

    private Sheet sheet;
    private Integer lastNonEmptyRow;
    private int currentRowIndex = 0;
    /**
     * Used for date-formatted numeric cells; yyyy-MM-dd unless the constructor gets another
     * pattern.
     */
    private final SimpleDateFormat dateFormat;
    private FormulaEvaluator evaluator;

    public ExcelFileReader() {
        this(null);
    }

    public ExcelFileReader(String preferredDateFormat) {
        if (preferredDateFormat == null) {
            dateFormat = new SimpleDateFormat(DATE_DEFAULT_FORMAT);
        } else {
            dateFormat = new SimpleDateFormat(preferredDateFormat);
        }
    }

    @Override
    public ExcelFileReader loadFile(File emptyFile) throws IOException, InvalidFormatException {
        final Workbook workbook;
        // The workbook is read fully into memory, so the file is closed once loading ends.
        try (InputStream in = new FileInputStream(emptyFile)) {
            workbook = WorkbookFactory.create(in);
        }
        sheet = workbook.getSheetAt(0);
        rowIterator = sheet.iterator();
        evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        return this;
    }

    @Override
    public boolean endOfFile() {
        // The row iterator is never advanced, so hasNext only detects a sheet with no rows; the
        // limit otherwise comes from the last-value row check.
        return !rowIterator.hasNext() || onlyBlankRowsOnFileEndLeft();
    }

    @Override
    public ExcelFileReader readRow() {
        if (endOfFile()) {
            throw new IllegalStateException("No rows left to read.");
        }
        // Rows are fetched by index, so a missing physical row leaves currentRow null, and
        // getValue then returns null.
        currentRow = sheet.getRow(currentRowIndex++);
        return this;
    }

    @Override
    public ExcelFileReader readHeader() {
        readRow();
        headerColumnNames = new LinkedHashMap<>();
        // The cell iterator skips missing cells, so each name keeps its cell's own column index;
        // values go through getCellValue, so a numeric header 7 is stored as 7.0.
        final Iterator<Cell> cellIterator = currentRow.cellIterator();
        while (cellIterator.hasNext()) {
            final Cell next = cellIterator.next();
            final String cellValue = getCellValue(next);
            if (cellValue != null && !cellValue.isEmpty()) {
                headerColumnNames.put(cellValue, next.getColumnIndex());
            }
        }
        return this;
    }

    @Override
    public List<String> getHeader() {
        return new ArrayList<>(headerColumnNames.keySet());
    }

    @Override
    public String getValue(String columnName) {
        if (currentRow == null) {
            return null;
        }
        return getValue(currentRow, columnName);
    }

    @Override
    public String getValue(int columnIndex) {
        if (currentRow == null) {
            return null;
        }
        final Cell cell = getCell(currentRow, columnIndex);
        return getCellValue(cell);
    }

    @Override
    public ExcelFileReader skip(int rowsToSkip) {
        for (int currentSkip = 0; !endOfFile() && currentSkip < rowsToSkip; currentSkip++) {
            readRow();
        }
        return this;
    }

    @Override
    public int getMaxColumnCount() {
        int maxColumnCount = 0;
        final Iterator<Row> rowIterator = sheet.rowIterator();
        while (rowIterator.hasNext()) {
            final Row row = rowIterator.next();
            maxColumnCount = Math.max(maxColumnCount, row.getLastCellNum());
        }
        return maxColumnCount;
    }

    /**
     * Before the first read currentRow counts as -1. With values ending on row 2, reading row 2
     * makes this true even if blank rows 3 and 4 follow.
     */
    private boolean onlyBlankRowsOnFileEndLeft() {
        final int lastNonEmptyRow = getLastNonEmptyRow();
        final int currentRowNumber = (currentRow == null ? -1 : currentRow.getRowNum());
        return currentRowNumber >= lastNonEmptyRow;
    }

    /**
     * Computed once and cached. Scans upward from the last row and stops at the first row with a
     * non-empty value; a missing row passed on the way becomes the candidate until a lower filled
     * row replaces it. Example: row 4 blank, row 3 missing, row 2 filled moves 4, 3, then 2. With
     * no value anywhere the result is the lowest missing row, or the last row number if none is
     * missing.
     */
    private int getLastNonEmptyRow() {
        if (this.lastNonEmptyRow != null) {
            return this.lastNonEmptyRow;
        }

        int lastRowNum = sheet.getLastRowNum();
        Integer lastNonEmptyRow = lastRowNum;
        while (lastRowNum >= 0) {
            final Row row = sheet.getRow(lastRowNum);
            if (row == null) {
                lastNonEmptyRow = lastRowNum;
                lastRowNum--;
                continue;
            }

            final Iterator<Cell> cellIterator = row.cellIterator();
            boolean foundValueOnCell = false;
            while (cellIterator.hasNext()) {
                final String cellValue = getCellValue(cellIterator.next());
                if (cellValue != null && !cellValue.isEmpty()) {
                    foundValueOnCell = true;
                    break;
                }
            }
            if (foundValueOnCell) {
                lastNonEmptyRow = lastRowNum;
                break;
            }
            lastRowNum--;
        }
        this.lastNonEmptyRow = lastNonEmptyRow;
        return this.lastNonEmptyRow;
    }

    private String getValue(Row row, String columnName) {
        final Integer columnIndex = headerColumnNames.get(columnName);
        if (columnIndex == null) {
            throw new IllegalArgumentException("No such column: " + columnName);
        }
        final Cell cell = getCell(row, columnIndex);

        return getCellValue(cell);
    }

    private Cell getCell(Row row, int columnIndex) {
        // Blank cells come back as null like absent ones, so both read as no value.
        return row.getCell(columnIndex, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
    }

    /**
     * Formula cells are evaluated and read by their result type. Numbers that are not
     * date-formatted print as Java doubles, so 42 gives 42.0; other types are read as strings,
     * with empty text as null. Failures are rethrown with 1-based positions, so row index 4,
     * column 0 reads as row 5, column 1.
     */
    private String getCellValue(Cell cell) {
        try {
            if (cell == null) {
                return null;
            }
            final int cellType;

            if (Cell.CELL_TYPE_FORMULA == cell.getCellType()) {
                cellType = evaluator.evaluateFormulaCell(cell);
            } else {
                cellType = cell.getCellType();
            }
            switch (cellType) {
                case Cell.CELL_TYPE_BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                case Cell.CELL_TYPE_NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell)) {
                        return dateFormat.format(cell.getDateCellValue());
                    }
                    return String.valueOf(cell.getNumericCellValue());
                default:
                    final String stringCellValue = cell.getStringCellValue();
                    return stringCellValue == null || stringCellValue.isEmpty() ? null : stringCellValue;
            }
        } catch (Exception e) {
            throw new RuntimeException("Error reading cell on row " + (cell.getRowIndex() + 1) + ", column " + (cell.getColumnIndex() + 1), e);
        }
    }
}

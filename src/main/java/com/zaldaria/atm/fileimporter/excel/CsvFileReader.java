/*
 * Reads a delimited text file row by row through opencsv, keeping one row of lookahead so the end
 * is known before the last row is consumed. endOfFile may fetch the coming row early and mark it
 * pending, and readRow then hands that row over, so callers can alternate the two freely. Cells
 * are read by header name, through the map readHeader builds, or by zero-based index, with empty
 * cells returned as null.
 */
package com.zaldaria.atm.fileimporter.excel;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class CsvFileReader implements SpreadsheetFileReader {

    private Character separator;
    private String encoding;
    private CSVReader csvReader;
    private String[] currentRow;
    private String[] nextRow;
    private LinkedHashMap<String, Integer> headerColumnNames;
    /**
     * Set while currentRow holds a row fetched ahead by endOfFile or getMaxColumnCount that
     * readRow has not yet handed out; internalReadRow does nothing while it is set.
     */
    private boolean firstRowAlreadyRead;

    public CsvFileReader() {
    }

    public CsvFileReader(Character separator, String encoding) {
        this.separator = separator;
        this.encoding = encoding;
    }

    @Override
    public CsvFileReader loadFile(File file) throws IOException, InvalidFormatException {
        if (csvReader != null) {
            csvReader.close();
        }
        final Reader reader;
        if (encoding != null && !encoding.isEmpty()) {
            reader = new InputStreamReader(new FileInputStream(file), encoding);
        } else {
            reader = new FileReader(file);
        }
        csvReader = separator != null ? new CSVReader(reader, separator) : new CSVReader(reader);
        return this;
    }

    @Override
    public boolean endOfFile() {
        if (firstRowAlreadyRead) {
            return currentRow == null;
        } else {
            if (currentRow == null || nextRow != null) {
                internalReadRow();
                firstRowAlreadyRead = true;
                return currentRow == null;
            }
            return true;
        }
    }

    @Override
    public CsvFileReader readRow() {
        if (!firstRowAlreadyRead && endOfFile()) {
            throw new IllegalStateException("No rows left to read.");
        }
        if (firstRowAlreadyRead) {
            firstRowAlreadyRead = false;
            return this;
        }
        internalReadRow();
        return this;
    }

    @Override
    public CsvFileReader readHeader() {
        readRow();
        headerColumnNames = new LinkedHashMap<>();
        for (int i = 0; i < currentRow.length; i++) {
            final String columnValue = currentRow[i];
            if (columnValue != null && !columnValue.isEmpty()) {
                headerColumnNames.put(columnValue, i);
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
        final Integer columnIndex = headerColumnNames.get(columnName);
        if (columnIndex == null) {
            throw new IllegalArgumentException("No such column: " + columnName);
        }
        return getValue(columnIndex);
    }

    @Override
    public String getValue(int columnIndex) {
        if (currentRow == null) {
            return null;
        }
        if (columnIndex >= currentRow.length) {
            return null;
        }
        final String value = currentRow[columnIndex];
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public CsvFileReader skip(int rowsToSkip) {
        for (int currentSkip = 0; !endOfFile() && currentSkip < rowsToSkip; currentSkip++) {
            readRow();
        }
        return this;
    }

    @Override
    public int getMaxColumnCount() {
        if (currentRow != null) {
            return currentRow.length;
        } else {
            internalReadRow();
            firstRowAlreadyRead = true;
            return currentRow.length;
        }
    }

    /**
     * Shifts the lookahead: nextRow becomes currentRow and a fresh nextRow is read. The reader is
     * closed once the lookahead runs out, so the following call sets currentRow to null. IO errors
     * are rethrown unchecked.
     */
    private void internalReadRow() {
        if (firstRowAlreadyRead) {
            return;
        }
        if (csvReader == null) {
            currentRow = null;
            return;
        }
        try {
            currentRow = nextRow != null ? nextRow : csvReader.readNext();
            nextRow = csvReader.readNext();
            if (nextRow == null) {
                csvReader.close();
                csvReader = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

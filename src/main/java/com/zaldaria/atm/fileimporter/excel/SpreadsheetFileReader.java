/*
 * Shared contract for reading spreadsheet sources: load a file, read the header, then read rows
 * and fetch cell strings by header name or column index until endOfFile.
 */
package com.zaldaria.atm.fileimporter.excel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public interface SpreadsheetFileReader {

    SpreadsheetFileReader loadFile(File file) throws IOException, InvalidFormatException;

    boolean endOfFile();

    SpreadsheetFileReader readRow();

    SpreadsheetFileReader readHeader();

    List<String> getHeader();

    String getValue(String columnName);

    String getValue(int columnIndex);

    SpreadsheetFileReader skip(int rowsToSkip);

    int getMaxColumnCount();
}

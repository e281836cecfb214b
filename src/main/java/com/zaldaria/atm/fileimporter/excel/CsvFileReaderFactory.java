/*
 * Creates a CSV reader using the configured CSV separator and file encoding.
 */
package com.zaldaria.atm.fileimporter.excel;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;

public class CsvFileReaderFactory implements SpreadsheetFileReaderFactory {

    @Override
    public SpreadsheetFileReader create(ImportConfig importConfig) {
        return new CsvFileReader(importConfig.csvSeparator, importConfig.fileEncoding);
    }
}

/*
 * Builds a spreadsheet reader configured from import settings.
 */
package com.zaldaria.atm.fileimporter.excel;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;

public interface SpreadsheetFileReaderFactory {

    SpreadsheetFileReader create(ImportConfig importConfig);
}

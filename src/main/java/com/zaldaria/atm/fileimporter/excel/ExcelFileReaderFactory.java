/*
 * Creates an Excel reader that formats date cells with the configured date format, or yyyy-MM-dd
 * when unset.
 */
package com.zaldaria.atm.fileimporter.excel;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;

public class ExcelFileReaderFactory implements SpreadsheetFileReaderFactory {

    @Override
    public SpreadsheetFileReader create(ImportConfig importConfig) {
        return new ExcelFileReader(importConfig.dateFormat);
    }
}

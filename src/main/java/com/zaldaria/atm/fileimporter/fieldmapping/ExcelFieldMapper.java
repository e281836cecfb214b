/*
 * Turns a spreadsheet into one field mapping per column: a reader is built from the import config,
 * loaded with the file, moved to the configured start row, and then either its header row or
 * numbered column labels become the mapping names. The reader is kept in a field, so on each call
 * createFileReader must run before loadFile and getHeaderNames.
 */
package com.zaldaria.atm.fileimporter.fieldmapping;

import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.excel.SpreadsheetFileReader;
import com.zaldaria.atm.fileimporter.excel.SpreadsheetFileReaderFactory;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ExcelFieldMapper implements FieldMapper
{

    /**
     * Replaced on every createFieldMapping call; it holds the read position that getHeaderNames
     * moves forward.
     */
    private SpreadsheetFileReader fileReader;
    private final SpreadsheetFileReaderFactory fileReaderFactory;

    public ExcelFieldMapper(SpreadsheetFileReaderFactory fileReaderFactory)
    {
        this.fileReaderFactory = fileReaderFactory;
    }

    @Override
    public List<FieldMappingElement> createFieldMapping(File file, ImportConfig importConfig) throws IOException, InvalidFormatException
    {
        createFileReader(importConfig);

        fileReader.loadFile(file);
        List<String> headerNames = getHeaderNames(importConfig);

        // Guava's transform gives a lazy view, so a new element with only the name set is built
        // each time an entry is read.
        return Lists.transform(headerNames, new Function<String, FieldMappingElement>()
        {
            @Nullable
            @Override
            public FieldMappingElement apply(@Nullable String headerColumnName)
            {
                FieldMappingElement fieldMappingElement = new FieldMappingElement();
                fieldMappingElement.name = headerColumnName;
                return fieldMappingElement;
            }
        });
    }

    private void createFileReader(ImportConfig importConfig)
    {
        fileReader = fileReaderFactory.create(importConfig);
    }

    private List<String> getHeaderNames(ImportConfig importConfig)
    {
        if (importConfig.startRowIsNotTheFirst()) {
            // Skips the rows above the start row, e.g. startRow 3 skips rows 1 and 2.
            fileReader.skip(importConfig.startRow - 1);
        }
        // If no row is left after skipping, there are no mappings at all.
        if (fileReader.endOfFile()) {
            return new ArrayList<String>();
        }
        if (importConfig.firstRowIsHeader()) {
            return fileReader.readHeader().getHeader();
        } else {
            // Without a header, columns are named by position from 1, so a max column count of 3
            // gives "1", "2", "3".
            List<String> headerNames = new ArrayList<String>();
            int maxColumnCount = fileReader.getMaxColumnCount();
            for (int i = 1; i <= maxColumnCount; i++) {
                headerNames.add(String.valueOf(i));
            }
            return headerNames;
        }
    }
}

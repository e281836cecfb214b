package com.zaldaria.atm.fileimporter.datamapping;

import com.zaldaria.atm.fileimporter.elements.DataMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;

import java.io.File;

/**
 * <p>
 * Basing on data present in source file, {@link DataMapper#createDataMapping(java.io.File, com.zaldaria.atm.fileimporter.elements.ImportConfig)}
 * creates a reference list of labels, statuses, components and priorities
 * together with the number of their occurrences.
 * </p>
 */
public interface DataMapper {
    /**
     * Each returned entry pairs one distinct value with its occurrence count; implementations
     * declare narrower checked exceptions.
     */
    DataMappingElement createDataMapping(File sourceFile, ImportConfig config) throws Exception;
}

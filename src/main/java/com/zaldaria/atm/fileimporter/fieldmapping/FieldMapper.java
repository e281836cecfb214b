/*
 * Contract for deriving the list of field mappings from an uploaded file under a given import
 * config.
 */
package com.zaldaria.atm.fileimporter.fieldmapping;

import com.zaldaria.atm.fileimporter.elements.FieldMappingElement;
import com.zaldaria.atm.fileimporter.elements.ImportConfig;

import java.io.File;
import java.util.List;

public interface FieldMapper
{
    List<FieldMappingElement> createFieldMapping(File file, ImportConfig importConfig) throws Exception;
}

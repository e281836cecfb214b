/*
 * Contract for turning an import file and its configuration into a ProjectRoot of parsed data.
 */
package com.zaldaria.atm.fileimporter.databuilder;

import com.zaldaria.atm.fileimporter.elements.ImportConfig;
import com.zaldaria.atm.fileimporter.elements.ProjectRoot;

import java.io.File;

public interface DataBuilder {
    ProjectRoot createProjectRoot(File file, ImportConfig importConfig) throws Exception;
}

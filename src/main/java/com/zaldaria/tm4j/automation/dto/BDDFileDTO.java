/*
 * Fixed pair of an entry name and the file on disk behind it. Both are set once in the constructor
 * and have no setters.
 */
package com.zaldaria.tm4j.automation.dto;

import java.io.File;

/**
 * A .feature file written to disk, with the entry name it gets inside the exported ZIP.
 */
public class BDDFileDTO {

    private String name;

    private File file;

    public BDDFileDTO(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}

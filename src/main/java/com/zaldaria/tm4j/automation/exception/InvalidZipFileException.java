/*
 * Automation exception with a fixed message about an invalid ZIP upload.
 */
package com.zaldaria.tm4j.automation.exception;

public class InvalidZipFileException extends AutomationException {

    public InvalidZipFileException() {
        super("Invalid ZIP file");
    }

}

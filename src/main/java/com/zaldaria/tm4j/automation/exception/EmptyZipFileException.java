/*
 * Exception with a fixed message, no cause and no details, for an export that has no file to zip.
 */
package com.zaldaria.tm4j.automation.exception;

public class EmptyZipFileException extends AutomationException {

    public EmptyZipFileException() {
        // Thrown when an export has no file to put in the ZIP; callers answer it with 204 No
        // Content rather than showing this message.
        super("Empty ZIP file");
    }

}

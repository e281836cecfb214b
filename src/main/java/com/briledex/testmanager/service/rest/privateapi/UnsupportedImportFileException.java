/*
 * Unchecked exception that carries only a message, so callers needn't declare it.
 */
package com.briledex.testmanager.service.rest.privateapi;

public class UnsupportedImportFileException extends RuntimeException {

    public UnsupportedImportFileException(String message) {
        super(message);
    }

}

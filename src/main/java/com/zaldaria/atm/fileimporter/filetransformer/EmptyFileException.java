/*
 * Checked exception for uploads with no usable content, carrying a fixed error key for reporting.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import java.util.HashMap;
import java.util.Map;

public class EmptyFileException extends Exception implements MessageContentException {

    public EmptyFileException(String message) {
        super(message);
    }

    @Override
    public Map<String, String> buildMessageMap() {
        // The map is fixed, and the constructor message does not appear in it.
        return new HashMap<String, String>() {
            {
                put("key", "EMPTY_FILE_ERROR");
                put("message", "The file is empty.");
            }
        };
    }
}

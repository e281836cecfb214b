/*
 * Checked exception for uploads that cannot be read or transformed, wrapping the cause.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import java.util.HashMap;
import java.util.Map;

public class UnparseableFileException extends Exception implements MessageContentException {

    public UnparseableFileException(Exception e) {
        super(e);
    }

    public UnparseableFileException(String message, Exception e) {
        super(message, e);
    }

    @Override
    public Map<String, String> buildMessageMap() {
        // Fixed key and message; neither the cause nor the constructor message is included.
        return new HashMap<String, String>() {
            {
                put("key", "UNPARSEABLE_FILE_ERROR");
                put("message", "The file could not be parsed.");
            }
        };
    }
}

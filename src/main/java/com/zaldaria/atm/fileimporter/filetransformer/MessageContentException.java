/*
 * Lets import errors supply a key and message map for reporting.
 */
package com.zaldaria.atm.fileimporter.filetransformer;

import java.util.Map;

public interface MessageContentException {
    Map<String, String> buildMessageMap();
}

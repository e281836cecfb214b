/*
 * Builds the single-entry {"message": text} map that endpoints return as a JSON error body.
 */
package com.briledex.testmanager.service.rest.publicapi;

import java.util.HashMap;

public class MessageObjectHelper {

	 static HashMap<String, String> createMessageObject(String message) {
		return new HashMap<String,String>() {{
            put("message",message);
        }};
	}
}

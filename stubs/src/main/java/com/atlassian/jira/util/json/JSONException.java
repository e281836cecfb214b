// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.util.json;

/** JSON text could not be read or written. */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}

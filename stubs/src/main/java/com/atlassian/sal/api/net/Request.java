// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.net;

/** An outgoing HTTP request. */
public interface Request {

    enum MethodType { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE }

    /** Sends the request and returns the response body; a status outside 2xx throws {@link ResponseStatusException}. */
    String execute() throws ResponseException;
}

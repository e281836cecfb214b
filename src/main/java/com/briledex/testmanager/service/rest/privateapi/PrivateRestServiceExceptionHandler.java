/*
 * Turns a RuntimeException that reaches the JAX-RS runtime into a status response with no body,
 * after logging it: NotFoundException becomes 404, UnsupportedImportFileException becomes 415, and
 * every other case becomes 500.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.exception.NotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class PrivateRestServiceExceptionHandler implements ExceptionMapper<RuntimeException> {

    private static final String                 LOG_TITLE = "Test Management for JIRA - Error";

    private static final Logger.Log logger    = Logger.getInstance(PrivateRestServiceExceptionHandler.class);

    @Override
    public Response toResponse(RuntimeException exception) {

        logException(exception);

        // The cast to Object lets this instanceof compile wherever NotFoundException sits relative
        // to RuntimeException. The 404 check runs before the 415 check.
        if ((Object) exception instanceof NotFoundException) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else if (exception instanceof UnsupportedImportFileException) {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    /**
     * It is static, so other classes can log under the same title and logger.
     */
    static public void logException(Exception exception) {
        logger.error(LOG_TITLE, exception);
    }

}

/*
 * Maps any RuntimeException thrown out of the REST resources to a response with no body. Jira's
 * NotFoundException gives 404, an unsupported import file gives 415, and anything else gives 500.
 * Each exception is logged with its stack trace before the status is chosen.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.exception.NotFoundException;
import com.briledex.testmanager.service.rest.privateapi.UnsupportedImportFileException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class PublicRestServiceExceptionHandler implements ExceptionMapper<RuntimeException> {

    private static final String LOG_TITLE = "Test Management for JIRA - Error";

    private final Logger.Log logger = Logger.getInstance(PublicRestServiceExceptionHandler.class);

    @Override
    public Response toResponse(RuntimeException exception) {
        logger.error(LOG_TITLE, exception);
        // The widening cast to Object lets this instanceof compile even when NotFoundException is
        // not a RuntimeException subtype.
        if ((Object) exception instanceof NotFoundException) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else if (exception instanceof UnsupportedImportFileException) {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
}

/*
 * Supplies the page size for public searches: 200 when no maxResults is given, otherwise the given
 * value.
 */
package com.briledex.testmanager.service.publicservice;

public class PublicServiceHelper {

    private static final int MAX_RESULT_COUNT = 200;

    public static int getLimit(Integer maxResults) {
        return (maxResults == null) ? MAX_RESULT_COUNT : maxResults;
    }
}

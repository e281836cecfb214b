/*
 * Returns the value of the custom "ktm-referrer" header from the HTTP request Jira is currently
 * executing, or null when no request is available, such as during background work.
 */
package com.briledex.testmanager.service;

import com.atlassian.jira.web.ExecutingHttpRequest;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class CurrentHttpRequestService {

    private static final String CUSTOM_HTTP_HEADER_REFERRER = "ktm-referrer";

    public String getFullReferrerUrl() {
        HttpServletRequest httpServletRequest = ExecutingHttpRequest.get();
        return httpServletRequest == null ? null : httpServletRequest.getHeader(CUSTOM_HTTP_HEADER_REFERRER);
    }
}

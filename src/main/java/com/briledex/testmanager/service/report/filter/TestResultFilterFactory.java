/*
 * Maps each report scope type to a new filter instance. Each call needs a new object because each
 * filter keeps the rows of its own last query. An unlisted type raises IllegalArgumentException,
 * and a null type throws NullPointerException at the switch.
 */
package com.briledex.testmanager.service.report.filter;

import com.briledex.testmanager.service.report.FilterParameter;

public class TestResultFilterFactory {

    public static TestResultFilter createTestResultFilter(FilterParameter.Type type) {
        switch (type) {
            case TEST_RUN:
                return new TestResultFilterByTestRun();
            case TEST_PLAN:
                return new TestResultFilterByTestPlan();
            case ITERATION:
                return new TestResultFilterByIteration();
            case VERSION:
                return new TestResultFilterByVersion();
            case FOLDER:
                return new TestResultFilterByFolder();
            default:
                throw new IllegalArgumentException("Filter type not supported: " + type);
        }
    }
}

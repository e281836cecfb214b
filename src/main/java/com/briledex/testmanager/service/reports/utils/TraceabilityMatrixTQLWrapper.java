/*
 * Holds a TQL string and appends a latest-result-only restriction. It uses the test-run form when
 * the query mentions test runs or plans, and the test-case form otherwise; for example,
 * "testCase.name = 'x'" gets the testCase form.
 */
package com.briledex.testmanager.service.reports.utils;

public class TraceabilityMatrixTQLWrapper {

    private String tql;

    public TraceabilityMatrixTQLWrapper(String tql) {
        this.tql = tql;
    }

    public static TraceabilityMatrixTQLWrapper valueOf(String tql) throws NumberFormatException {
        return new TraceabilityMatrixTQLWrapper(tql);
    }

    public String get() {
        if (tql.contains("testRun.") || tql.contains("testPlan.")) {
            return tql + " AND testRun.onlyLastTestResult IS true";
        }
        return tql + " AND testCase.onlyLastTestResult IS true";
    }

    public String getOriginal() {
        return tql;
    }
}

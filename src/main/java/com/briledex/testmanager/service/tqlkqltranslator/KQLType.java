/*
 * Three entity kinds, each with a dotted prefix readable within the package.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

public enum KQLType {
    TEST_CASE("testCase."),
    TEST_PLAN("testPlan."),
    TEST_RUN("testRun.");

    private final String prefix;

    KQLType(String prefix) {
        this.prefix = prefix;
    }

    String prefix() {
        return prefix;
    }
}

/*
 * Tells whether a test result came from a plain-text or BDD script. The result must hold exactly
 * one script result, that result must have no index, and its source type must match.
 */
package com.briledex.testmanager.utils;

import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;

public class TestResultUtils {

    public static boolean isPlainText(TestResultEntity testResult) {
        // The one-step check has to run first, because isSourceType reads element 0 and would
        // throw on an empty array.
        return isOneStepScriptResult(testResult) && isSourceType(testResult, TestScriptResultEntity.SourceType.PLAIN_TEXT);
    }

    public static boolean isBdd(TestResultEntity testResult) {
        return isOneStepScriptResult(testResult) && isSourceType(testResult, TestScriptResultEntity.SourceType.BDD);
    }

    private static boolean isSourceType(TestResultEntity testResult, TestScriptResultEntity.SourceType sourceType) {
        return sourceType.equals(testResult.getTestScriptResults()[0].getSourceScriptType());
    }

    private static boolean isOneStepScriptResult(TestResultEntity testResult) {
        TestScriptResultEntity[] testScriptResults = testResult.getTestScriptResults();
        if (testScriptResults.length != 1) {
            return false;
        }
        TestScriptResultEntity testScriptResultEntity = testScriptResults[0];
        return testScriptResultEntity.getIndex() == null;
    }

}

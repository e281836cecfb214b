/*
 * Classifies a test case by the concrete type of its script and by how it is parameterized. A null
 * script matches none of the script-type checks, since instanceof is false for null.
 */
package com.briledex.testmanager.utils;

import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

public class TestCaseUtils {

    public static boolean isPlainText(TestCaseEntity testCase) {
        return testCase.getTestScript() instanceof PlainTextScriptEntity;
    }

    public static boolean isParameterized(TestCaseEntity testCase) {
        // Both the parameter check and the test-data check need the matching ParamType plus a
        // non-null, non-empty array, so a PARAMETER case with zero parameters counts as neither.
        return TestCaseEntity.ParamType.PARAMETER.equals(testCase.getParamType())
                && testCase.getParameters() != null
                && testCase.getParameters().length > 0;
    }

    public static boolean isTestData(TestCaseEntity testCase) {
        return TestCaseEntity.ParamType.TEST_DATA.equals(testCase.getParamType())
                && testCase.getTestData() != null
                && testCase.getTestData().length > 0;
    }

    public static boolean isStepByStep(TestCaseEntity testCase) {
        return testCase.getTestScript() instanceof StepByStepScriptEntity;
    }

    public static boolean isBDD(TestCaseEntity testCase) {
        return testCase.getTestScript() instanceof BDDScriptEntity;
    }
}

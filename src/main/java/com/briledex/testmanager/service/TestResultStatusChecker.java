/*
 * Decides whether a test result's recorded script still matches the current script of its test
 * case. isTestResultScriptOutdated loads the result by ID, reads the test case's script and
 * dispatches on the script's kind to one of three hasChanges overloads. Plain-text and BDD scripts
 * are compared against the result's first script result by source script ID and text. Step-by-step
 * scripts are expanded through FullStepsBuilder and compared position by position on index,
 * description, test data, expected result, custom field values and attachment IDs. The first
 * difference found returns true.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.utils.StepsUtils;
import com.briledex.testmanager.utils.TestResultUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultStatusChecker {

    /**
     * Used only to look up the test result row by ID.
     */
    private final ActiveObjects activeObjects;
    /**
     * Expands a step-by-step script into the full list of steps that the per-step comparison
     * walks.
     */
    private final FullStepsBuilder fullStepsBuilder;

    @Autowired
    public TestResultStatusChecker(@ComponentImport ActiveObjects activeObjects,
                                   FullStepsBuilder fullStepsBuilder) {
        this.activeObjects = activeObjects;
        this.fullStepsBuilder = fullStepsBuilder;
    }

    /**
     * Returns true when the result no longer reflects its test case's script, and throws
     * NotFoundException when no row has this ID. Any script that is neither plain text nor BDD
     * goes to the step-by-step overload by cast.
     */
    public boolean isTestResultScriptOutdated(int testResultId) {
        TestResultEntity testResult = loadTestResult(testResultId);
        if (testResult == null) {
            throw new NotFoundException("Test result with id = " + testResultId + " not found");
        }

        TestScriptEntity testScript = testResult.getTestCase().getTestScript();

        if (testScript instanceof PlainTextScriptEntity) {
            return hasChanges(testResult, (PlainTextScriptEntity) testScript);
        } else if (testScript instanceof BDDScriptEntity) {
            return hasChanges(testResult, (BDDScriptEntity) testScript);
        } else {
            return hasChanges(testResult, (StepByStepScriptEntity) testScript);
        }
    }

    /**
     * Queries by primary key and returns the first match, or null when nothing matches; the public
     * caller turns null into NotFoundException.
     */
    private TestResultEntity loadTestResult(int testResultId) {
        TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class,
                Query.select().where("ID = ?", testResultId));
        return testResults.length > 0 ? testResults[0] : null;
    }

    /**
     * The || chain short-circuits in order, so someFieldHasChanged runs only when the counts are
     * equal, which keeps get(i) on the step list within range. Example: a result with 3 script
     * results against 4 built steps returns true without comparing any field. A result stored as
     * plain text is always outdated here.
     */
    private boolean hasChanges(TestResultEntity testResult, StepByStepScriptEntity testScript) {
        List<StepDecorator> fullTestCaseSteps = fullStepsBuilder.fullStepsList(testScript);
        return TestResultUtils.isPlainText(testResult)
                || !sameStepCount(testResult, fullTestCaseSteps)
                || someFieldHasChanged(testResult, fullTestCaseSteps);
    }

    /**
     * BDD results keep their whole text in the first script result, which is read only after isBdd
     * confirms the stored kind. A different source script ID counts as a change even when the
     * texts match. StringUtils.equals treats two nulls as equal.
     */
    private boolean hasChanges(TestResultEntity testResult, BDDScriptEntity testScript) {
        if (!TestResultUtils.isBdd(testResult)) {
            return true;
        }

        TestScriptResultEntity testScriptResultEntity = testResult.getTestScriptResults()[0];
        if (testScriptResultEntity.getSourceScriptId() != testScript.getID()) {
            return true;
        }
        return !StringUtils.equals(testScript.getText(), testScriptResultEntity.getDescription());
    }

    /**
     * Same rule as the BDD overload, but requires the result to be stored as plain text.
     */
    private boolean hasChanges(TestResultEntity testResult, PlainTextScriptEntity testScript) {
        if (!TestResultUtils.isPlainText(testResult)) {
            return true;
        }

        TestScriptResultEntity testScriptResultEntity = testResult.getTestScriptResults()[0];
        if (testScriptResultEntity.getSourceScriptId() != testScript.getID()) {
            return true;
        }

        return !StringUtils.equals(testScript.getText(), testScriptResultEntity.getDescription());
    }


    private boolean sameStepCount(TestResultEntity testResult, List<StepDecorator> fullTestCaseSteps) {
        return testResult.getTestScriptResults().length == fullTestCaseSteps.size();
    }

    /**
     * Sorts the result's script results in place by index so that position i lines up with the
     * i-th built step. Fields are checked one after another and the loop stops at the first
     * difference; false means every pair matched.
     */
    private boolean someFieldHasChanged(TestResultEntity testResult, List<StepDecorator> orderedTestCaseFullSteps) {
        TestScriptResultEntity[] testScriptResults = testResult.getTestScriptResults();
        StepsUtils.orderTestScriptResultsByIndex(testScriptResults);

        for (int i = 0; i < testScriptResults.length; i++) {
            TestScriptResultEntity testScriptResult = testScriptResults[i];
            StepDecorator testCaseStep = orderedTestCaseFullSteps.get(i);
            // A null entry in the built step list is treated as a change.
            if (testCaseStep == null) {
                return true;
            }
            // Objects.equals compares the boxed indexes by value; a different index at the same
            // position means steps were inserted, removed or reordered.
            if (!Objects.equals(testScriptResult.getIndex(), testCaseStep.getIndex())) {
                return true;
            }
            // Arguments go in the order (result value, step value), which matters because
            // isNotEquals treats the two sides differently.
            if (isNotEquals(testScriptResult.getDescription(), testCaseStep.getDescription())) {
                return true;
            }
            if (isNotEquals(testScriptResult.getTestData(), testCaseStep.getTestData())) {
                return true;
            }
            if (isNotEquals(testScriptResult.getExpectedResult(), testCaseStep.getExpectedResult())) {
                return true;
            }
            if (hasSomeCustomFieldValueChanged(testScriptResult, testCaseStep)) {
                return true;
            }
            if (isThereDifferencesInAttachments(testScriptResult, testCaseStep)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a sorted list of the step's non-null attachment IDs and a sorted list of the keys in
     * the result's stored mapping, then compares them as arrays. Example: step attachments 7 and 3
     * with mapping keys 3 and 7 give [3, 7] on both sides, so no change; adding attachment 9 to
     * the step makes the arrays differ.
     */
    private boolean isThereDifferencesInAttachments(TestScriptResultEntity testScriptResult, StepDecorator testCaseStep) {
        List<Integer> testCaseStepAttachmentIds = Arrays.stream(testCaseStep.getAttachments())
                .filter(Objects::nonNull).map(attachment -> attachment.getID()).sorted().collect(Collectors.toList());
        List<Integer> testCaseStepAttachmentsInTestResult = getTestCaseAttachmentIdsInTestResult(testScriptResult)
                .stream().sorted().collect(Collectors.toList());
        return !Arrays.equals(
                testCaseStepAttachmentIds.toArray(new Integer[testCaseStepAttachmentIds.size()]),
                testCaseStepAttachmentsInTestResult.stream().sorted().collect(Collectors.toList())
                        .toArray(new Integer[testCaseStepAttachmentsInTestResult.size()])
        );
    }

    /**
     * Parses the JSON held in stepAttachmentsMapping into an Integer-to-Integer map and returns
     * only its keys. Gson returns null for a null input string, and a null map gives an empty
     * list.
     */
    private List<Integer> getTestCaseAttachmentIdsInTestResult(TestScriptResultEntity testScriptResult) {
        Map<Integer, Integer> attachmentsMapping = new Gson().fromJson(testScriptResult.getStepAttachmentsMapping(),
                new TypeToken<Map<Integer, Integer>>() {
                }.getType());
        if (attachmentsMapping == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(attachmentsMapping.keySet());
    }

    /**
     * Pairs each custom field value of the step with the result's first value that has the same
     * custom field ID. Paired values are compared by field type. A step value with no partner
     * counts as a change only when CustomFieldUtil reports it as not empty. Result values with no
     * step partner are never looked at.
     */
    private boolean hasSomeCustomFieldValueChanged(TestScriptResultEntity testScriptResult, StepDecorator testCaseStep) {
        // Keyed by the result's value, so if two step values match the same result value, the
        // later one replaces the earlier.
        Map<CustomFieldValueEntity, CustomFieldValueEntity> matchedSteps = new HashedMap(); //cf from testplayer <-> cf in testcase step
        List<CustomFieldValueEntity> notMatchedTestCaseStepCustomFieldValues = new ArrayList<>();
        Arrays.stream(testCaseStep.getCustomFieldValues()).forEach(
                testCaseStepCustomFieldValue -> {
                    // Boxing both IDs into Integer and calling equals compares them by value.
                    Optional<CustomFieldValueEntity> matchedTestPlayerCustomFieldValue = Arrays.stream(testScriptResult.getCustomFieldValues()).filter(testPlayerCustomFieldValue ->
                            new Integer(testCaseStepCustomFieldValue.getCustomField().getID()).equals(new Integer(testPlayerCustomFieldValue.getCustomField().getID()))
                    ).findFirst();
                    if (matchedTestPlayerCustomFieldValue.isPresent()) {
                        matchedSteps.put(
                                matchedTestPlayerCustomFieldValue.get(),
                                testCaseStepCustomFieldValue
                        );
                    } else {
                        notMatchedTestCaseStepCustomFieldValues.add(testCaseStepCustomFieldValue);
                    }
                }
        );

        for (Map.Entry<CustomFieldValueEntity, CustomFieldValueEntity> matchedCustomFieldValues : matchedSteps.entrySet()) {
            CustomFieldValueEntity testPlayerCustomFieldValue = matchedCustomFieldValues.getKey();
            CustomFieldValueEntity testCaseStepCustomFieldValue = matchedCustomFieldValues.getValue();
            if (areMatchedCustomFieldWithDifferentValues(testPlayerCustomFieldValue, testCaseStepCustomFieldValue)) {
                return true;
            }
        }

        for (CustomFieldValueEntity notMatchedTestCaseStepCustomFieldValue : notMatchedTestCaseStepCustomFieldValues) {
            if (!CustomFieldUtil.isEmpty(notMatchedTestCaseStepCustomFieldValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses which stored column to compare from the custom field's type. Text, user-list and
     * multi-choice fields compare the string value; number and single-choice fields the int value;
     * then decimal, date and checkbox each compare their own column.
     */
    private Boolean areMatchedCustomFieldWithDifferentValues(CustomFieldValueEntity testPlayerCustomFieldValue, CustomFieldValueEntity testCaseStepCustomFieldValue) {
        switch (testPlayerCustomFieldValue.getCustomField().getType()) {
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
            case USER_LIST:
            case MULTI_CHOICE_SELECT_LIST:
                return !Objects.equals(testPlayerCustomFieldValue.getStringValue(), testCaseStepCustomFieldValue.getStringValue());
            case NUMBER:
            case SINGLE_CHOICE_SELECT_LIST:
                return !Objects.equals(testPlayerCustomFieldValue.getIntValue(), testCaseStepCustomFieldValue.getIntValue());
            case DECIMAL:
                return !Objects.equals(testPlayerCustomFieldValue.getDecimalValue(), testCaseStepCustomFieldValue.getDecimalValue());
            case DATE:
                return !Objects.equals(testPlayerCustomFieldValue.getDateValue(), testCaseStepCustomFieldValue.getDateValue());
            case CHECKBOX:
                return !Objects.equals(testPlayerCustomFieldValue.getBooleanValue(), testCaseStepCustomFieldValue.getBooleanValue());
        }
        return null;
    }

    /**
     * An empty step value against a null result value counts as equal; only this direction is
     * special-cased. Otherwise both values pass through StepsUtils.removeAtWhoSpanTag before
     * comparison, so differences inside those span tags are ignored.
     */
    private boolean isNotEquals(String testScriptFieldValue, String stepFieldValue) {
        if (stepFieldValue != null && stepFieldValue.isEmpty() && testScriptFieldValue == null) {
            return false;
        }

        return !Objects.equals(StepsUtils.removeAtWhoSpanTag(stepFieldValue), StepsUtils.removeAtWhoSpanTag(testScriptFieldValue));
    }

}

/*
 * Rewrites newline characters as "<br>" while moving the model to version 42, in the free-text
 * columns of test cases, steps, plain-text scripts, test plans, test runs and multi-line custom
 * field values. upgrade first migrates every table involved, then runs one handler per entity
 * kind. Each handler loads rows, uses an hasLineBreak overload to pick those holding a newline,
 * passes each field through replaceLineBreaks, saves the row and logs how many rows changed. Rows
 * without a newline are never saved. A second run finds nothing to change, because no newline
 * survives the replacement.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.Query;

/**
 * Replaces plain line breaks in text fields with HTML line breaks.
 */
public class UT_42_TestCasePreserveLineBreak implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_42_TestCasePreserveLineBreak.class);

    /**
     * Holds the single newline character, which both containsBreak and replaceLineBreaks search
     * for. A carriage return before it is kept, so "a\r\nb" becomes "a\r<br>b".
     */
    private static final String LINEBREAK_HTML_ESCAPE = "\n";

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("42");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        log.start();

        // Migrate the ActiveObjects tables first
        ao.migrate(TestCaseEntity.class);
        ao.migrate(TestScriptEntity.class);
        ao.migrate(PlainTextScriptEntity.class);
        ao.migrate(StepByStepScriptEntity.class);
        ao.migrate(StepEntity.class);
        ao.migrate(TestPlanEntity.class);
        ao.migrate(TestRunEntity.class);
        ao.migrate(CustomFieldEntity.class);
        ao.migrate(CustomFieldValueEntity.class);

        // Then handle the migrations
        handleTestCases(ao);
        handleSteps(ao);
        handlePlainText(ao);
        handleTestPlans(ao);
        handleTestRuns(ao);
        handleCustomFields(ao);

        // A single flushAll after all six handlers flushes cached entity values once every changed
        // row has been saved.
        ao.flushAll();
        log.end();
    }

    private void handleTestRuns(ActiveObjects ao) {
        int count = 0;
        // Only the ID and DESCRIPTION columns are loaded, which is all the check and the rewrite
        // read. count tallies rows changed, not newlines replaced.
        TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, Query.select("ID,DESCRIPTION"));
        for (TestRunEntity testRunEntity : testRunEntities) {
            if (hasLineBreak(testRunEntity)) {
                count++;
                String description = testRunEntity.getDescription();
                testRunEntity.setDescription(replaceLineBreaks(description));
                testRunEntity.save();
            }
        }

        log.debug("Updated " + count + " test runs");
    }

    private void handleCustomFields(ActiveObjects ao) {
        int count = 0;
        // Get all custom fields with type "MULTI_LINE_TEXT"
        CustomFieldEntity[] customFieldEntities = ao.find(CustomFieldEntity.class, Query.select()
                .where("TYPE = ?", CustomFieldEntity.CustomFieldType.MULTI_LINE_TEXT));
        // One value query is issued per multi-line custom field, so values of fields with other
        // types are never touched, even if they hold newlines.
        for (CustomFieldEntity customFieldEntity : customFieldEntities) {
            // Get all the custom field values associated to these custom fields
            CustomFieldValueEntity[] customFieldValueEntities = ao.find(CustomFieldValueEntity.class, Query.select()
                    .where("CUSTOM_FIELD_ID = ?", customFieldEntity.getID()));
            for (CustomFieldValueEntity customFieldValueEntity : customFieldValueEntities) {
                // A value is rewritten only when its string value holds a newline; a null string
                // value is skipped by containsBreak.
                if (hasLineBreak(customFieldValueEntity)) {
                    count++;
                    // Replace the line breaks by the html escape
                    String stringValue = customFieldValueEntity.getStringValue();
                    customFieldValueEntity.setStringValue(replaceLineBreaks(stringValue));
                    customFieldValueEntity.save();
                }
            }
        }

        log.debug("Updated " + count + " custom field values");
    }

    private void handleTestPlans(ActiveObjects ao) {
        int count = 0;
        // Loads only ID and OBJECTIVE, since objective is the single column that test plans are
        // checked and rewritten on.
        TestPlanEntity[] testPlanEntities = ao.find(TestPlanEntity.class, Query.select("ID,OBJECTIVE"));
        for (TestPlanEntity testPlanEntity : testPlanEntities) {
            if (hasLineBreak(testPlanEntity)) {
                count++;
                String objective = testPlanEntity.getObjective();
                testPlanEntity.setObjective(replaceLineBreaks(objective));
                testPlanEntity.save();
            }
        }

        log.debug("Updated " + count + " test plans");
    }

    private void handlePlainText(ActiveObjects ao) {
        int count = 0;
        // Follows the same pattern over the TEXT column. For example, a text "step one\nstep two"
        // is saved as "step one<br>step two".
        PlainTextScriptEntity[] plainTextScriptEntities = ao.find(PlainTextScriptEntity.class, Query.select("ID,TEXT"));
        for (PlainTextScriptEntity plainTextScriptEntity : plainTextScriptEntities) {
            if (hasLineBreak(plainTextScriptEntity)) {
                count++;
                String text = plainTextScriptEntity.getText();
                plainTextScriptEntity.setText(replaceLineBreaks(text));
                plainTextScriptEntity.save();
            }
        }

        log.debug("Updated " + count + " plain texts");
    }

    private void handleSteps(ActiveObjects ao) {
        int count = 0;
        StepEntity[] stepEntities = ao.find(StepEntity.class, Query.select("ID,DESCRIPTION,EXPECTED_RESULT"));
        for (StepEntity stepEntity : stepEntities) {
            // A step qualifies if any of its three fields holds a newline. All three are then
            // passed through replaceLineBreaks, which leaves null fields null and fields without a
            // newline unchanged.
            if (hasLineBreak(stepEntity)) {
                count++;
                String description = stepEntity.getDescription();
                stepEntity.setDescription(replaceLineBreaks(description));
                String testData = stepEntity.getTestData();
                stepEntity.setTestData(replaceLineBreaks(testData));
                String expectedResult = stepEntity.getExpectedResult();
                stepEntity.setExpectedResult(replaceLineBreaks(expectedResult));
                stepEntity.save();
            }
        }
        log.debug("Updated " + count + " steps");
    }

    private void handleTestCases(ActiveObjects ao) {
        TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class, Query.select("ID,OBJECTIVE,PRECONDITION"));
        int count = 0;
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            // As with steps, one matching field is enough for both objective and precondition to
            // be rewritten and the row saved.
            if (hasLineBreak(testCaseEntity)) {
                count++;

                // Treat objective field
                String objective = testCaseEntity.getObjective();
                testCaseEntity.setObjective(replaceLineBreaks(objective));

                // Treat precondition field
                String precondition = testCaseEntity.getPrecondition();
                testCaseEntity.setPrecondition(replaceLineBreaks(precondition));

                testCaseEntity.save();
            }
        }

        log.debug("Updated " + count + " test cases");
    }

    private boolean hasLineBreak(TestRunEntity testRunEntity) {
        return containsBreak(testRunEntity.getDescription());
    }

    private boolean hasLineBreak(CustomFieldValueEntity customFieldValueEntity) {
        return containsBreak(customFieldValueEntity.getStringValue());
    }

    private boolean hasLineBreak(TestPlanEntity testPlanEntity) {
        return containsBreak(testPlanEntity.getObjective());
    }

    private boolean hasLineBreak(PlainTextScriptEntity plainTextScriptEntity) {
        return containsBreak(plainTextScriptEntity.getText());
    }

    /**
     * Uses short-circuit OR, so the later getters are not called once an earlier field matches.
     */
    private boolean hasLineBreak(StepEntity stepByStepScriptEntity) {
        return containsBreak(stepByStepScriptEntity.getDescription())
                || containsBreak(stepByStepScriptEntity.getTestData())
                || containsBreak(stepByStepScriptEntity.getExpectedResult());
    }

    private boolean hasLineBreak(TestCaseEntity testCaseEntity) {
        return containsBreak(testCaseEntity.getObjective())
                || containsBreak(testCaseEntity.getPrecondition());
    }

    /**
     * Null counts as having no newline, so rows whose checked fields are all null are skipped and
     * never saved.
     */
    private boolean containsBreak(String value) {
        return value != null && value.contains(LINEBREAK_HTML_ESCAPE);
    }

    /**
     * Replaces every occurrence, not just the first, so "a\n\nb" becomes "a<br><br>b". Null is
     * passed back unchanged, so callers can rewrite optional fields without checking them first.
     */
    private String replaceLineBreaks(String value) {
        if (value == null) {
            return null;
        }
        return value.replace(LINEBREAK_HTML_ESCAPE, "<br>");
    }

}

/*
 * Turns a custom field's type into the where clause object for one query context, with one static
 * method per context. Every method is a switch over the same enum, so a new CustomFieldType value
 * must get a case in each method, or it reaches that method's default branch. The test plan, test
 * result and test run factories call whereTestRunCustomField and whereTestPlanCustomField from
 * their custom field hooks. Every clause receives the caller's customFieldIds list as given, and
 * only the select list clauses also receive databaseAccessor.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.helpers.TQLConstants.CustomFieldType;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseCheckboxCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseDateCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseDecimalNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseIntegerNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseMultiChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseSingleChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseTextCustomField;
import com.zaldaria.tm4j.tql.whereClause.testCase.customField.WhereTestCaseUserPickerCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanCheckboxCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanDateCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanDecimalNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanInSubQueryCheckboxCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanInSubQueryIntegerNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanIntegerNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanMultiChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanSingleChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanTextCustomField;
import com.zaldaria.tm4j.tql.whereClause.testPlan.customField.WhereTestPlanUserPickerCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultCheckboxCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultDateCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultDecimalNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultIntegerNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultMultiChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultSingleChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultTextCustomField;
import com.zaldaria.tm4j.tql.whereClause.testResult.customField.WhereTestResultUserPickerCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunCheckboxCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunDateCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunDecimalNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryCheckboxCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryDateCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryDecimalNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryIntegerNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryMultiChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQuerySingleChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryTextCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunInSubQueryUserPickerCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunIntegerNumberCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunMultiChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunSingleChoiceCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunTextCustomField;
import com.zaldaria.tm4j.tql.whereClause.testRun.customField.WhereTestRunUserPickerCustomField;

import java.util.List;

/**
 * Picks the where clause for a custom field from its type. Single and multi line text share the
 * text clause. A null result means the type has no clause in that context, so the query fails as
 * an unknown condition.
 */
public class TQLWhereCustomFieldFactory {

    /**
     * Private, so the class is never instantiated and all access goes through the static methods.
     */
    private TQLWhereCustomFieldFactory() {
    }

    /**
     * Test case fields, with TEST_CASE in the outer query.
     */
    public static TQLWhereClause whereTestCaseCustomField(CustomFieldType customFieldType, TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        // A switch on a null customFieldType throws NullPointerException before any case is tried,
        // so callers must always pass a type. The ids list goes unchanged to whichever clause is
        // built.
        switch (customFieldType) {
            case CHECKBOX:
                return new WhereTestCaseCheckboxCustomField(customFieldIds);
            case DATE:
                return new WhereTestCaseDateCustomField(customFieldIds);
            case DECIMAL:
                return new WhereTestCaseDecimalNumberCustomField(customFieldIds);
            case NUMBER:
                return new WhereTestCaseIntegerNumberCustomField(customFieldIds);
            // MULTI_LINE_TEXT comes after SINGLE_LINE_TEXT with no body between them, so both
            // labels reach the same return. For example, a MULTI_LINE_TEXT field with ids [7]
            // yields a WhereTestCaseTextCustomField built from [7].
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                return new WhereTestCaseTextCustomField(customFieldIds);
            case USER_LIST:
                return new WhereTestCaseUserPickerCustomField(customFieldIds);
            case SINGLE_CHOICE_SELECT_LIST:
                // Only the two select list clauses receive databaseAccessor. The other clauses are
                // built from the ids alone, so only these two depend on the accessor passed in.
                return new WhereTestCaseSingleChoiceCustomField(databaseAccessor, customFieldIds);
            case MULTI_CHOICE_SELECT_LIST:
                return new WhereTestCaseMultiChoiceCustomField(databaseAccessor, customFieldIds);
            // Reached by every CustomFieldType value without a case above, so a new enum value
            // yields null here until a case is added for it.
            default:
                return null;
        }
    }

    /**
     * Test execution fields, with TEST_RESULT in the outer query.
     */
    public static TQLWhereClause whereTestResultCustomField(CustomFieldType customFieldType, TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        // Uses the same case layout as whereTestCaseCustomField, but with test result clause
        // classes. If a type gains a clause in one context, the other switches still return null
        // for it until they get a case too.
        switch (customFieldType) {
            case CHECKBOX:
                return new WhereTestResultCheckboxCustomField(customFieldIds);
            case DATE:
                // DECIMAL and NUMBER go to different clause classes, so the field's declared type
                // alone decides between the decimal and the integer form.
                return new WhereTestResultDateCustomField(customFieldIds);
            case DECIMAL:
                return new WhereTestResultDecimalNumberCustomField(customFieldIds);
            case NUMBER:
                return new WhereTestResultIntegerNumberCustomField(customFieldIds);
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                return new WhereTestResultTextCustomField(customFieldIds);
            case USER_LIST:
                return new WhereTestResultUserPickerCustomField(customFieldIds);
            // The select list clauses again take databaseAccessor as their first argument, ahead
            // of the ids.
            case SINGLE_CHOICE_SELECT_LIST:
                return new WhereTestResultSingleChoiceCustomField(databaseAccessor, customFieldIds);
            case MULTI_CHOICE_SELECT_LIST:
                return new WhereTestResultMultiChoiceCustomField(databaseAccessor, customFieldIds);
            default:
                return null;
        }
    }

    /**
     * Test run fields, with TEST_RUN in the outer query.
     */
    public static TQLWhereClause whereTestRunCustomField(CustomFieldType customFieldType, TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        // Called from whereClauseForTestRunCustomField in the test plan, test result and test run
        // factories, each passing its own databaseAccessor.
        switch (customFieldType) {
            case CHECKBOX:
                return new WhereTestRunCheckboxCustomField(customFieldIds);
            case DATE:
                return new WhereTestRunDateCustomField(customFieldIds);
            case DECIMAL:
                return new WhereTestRunDecimalNumberCustomField(customFieldIds);
            case NUMBER:
                return new WhereTestRunIntegerNumberCustomField(customFieldIds);
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                // The two text types meet here too: SINGLE_LINE_TEXT has no body and drops into
                // this return.
                return new WhereTestRunTextCustomField(customFieldIds);
            case USER_LIST:
                return new WhereTestRunUserPickerCustomField(customFieldIds);
            case SINGLE_CHOICE_SELECT_LIST:
                return new WhereTestRunSingleChoiceCustomField(databaseAccessor, customFieldIds);
            case MULTI_CHOICE_SELECT_LIST:
                return new WhereTestRunMultiChoiceCustomField(databaseAccessor, customFieldIds);
            default:
                return null;
        }
    }

    /**
     * Test run fields seen from a test case query, through the test case's results.
     */
    public static TQLWhereClause whereTestRunInSubQueryCustomField(CustomFieldType customFieldType, TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        // Each type maps to the InSubQuery variant of the matching test run clause, so this case
        // list mirrors whereTestRunCustomField one for one. For example, DATE gives
        // WhereTestRunInSubQueryDateCustomField instead of WhereTestRunDateCustomField.
        switch (customFieldType) {
            case CHECKBOX:
                return new WhereTestRunInSubQueryCheckboxCustomField(customFieldIds);
            case DATE:
                return new WhereTestRunInSubQueryDateCustomField(customFieldIds);
            case DECIMAL:
                return new WhereTestRunInSubQueryDecimalNumberCustomField(customFieldIds);
            case NUMBER:
                return new WhereTestRunInSubQueryIntegerNumberCustomField(customFieldIds);
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                return new WhereTestRunInSubQueryTextCustomField(customFieldIds);
            case USER_LIST:
                return new WhereTestRunInSubQueryUserPickerCustomField(customFieldIds);
            case SINGLE_CHOICE_SELECT_LIST:
                // The select list variants still receive databaseAccessor, just as the direct test
                // run clauses do.
                return new WhereTestRunInSubQuerySingleChoiceCustomField(databaseAccessor, customFieldIds);
            case MULTI_CHOICE_SELECT_LIST:
                return new WhereTestRunInSubQueryMultiChoiceCustomField(databaseAccessor, customFieldIds);
            default:
                return null;
        }
    }

    /**
     * Test plan fields, with TEST_PLAN joined or TEST_RESULT in the outer query.
     */
    public static TQLWhereClause whereTestPlanCustomField(CustomFieldType customFieldType, TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        // Called from whereClauseForTestPlanCustomField in the test plan, test result and test run
        // factories, so this single set of clauses is used for all three roots.
        switch (customFieldType) {
            case CHECKBOX:
                return new WhereTestPlanCheckboxCustomField(customFieldIds);
            case DATE:
                return new WhereTestPlanDateCustomField(customFieldIds);
            case DECIMAL:
                return new WhereTestPlanDecimalNumberCustomField(customFieldIds);
            case NUMBER:
                return new WhereTestPlanIntegerNumberCustomField(customFieldIds);
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                return new WhereTestPlanTextCustomField(customFieldIds);
            case USER_LIST:
                return new WhereTestPlanUserPickerCustomField(customFieldIds);
            case SINGLE_CHOICE_SELECT_LIST:
                return new WhereTestPlanSingleChoiceCustomField(databaseAccessor, customFieldIds);
            case MULTI_CHOICE_SELECT_LIST:
                return new WhereTestPlanMultiChoiceCustomField(databaseAccessor, customFieldIds);
            default:
                return null;
        }
    }

    /**
     * Test plan fields seen from a test case query. Only checkbox and number fields have such a
     * clause.
     */
    public static TQLWhereClause whereTestPlanInSubQueryCustomField(CustomFieldType customFieldType, TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        // Has only two cases, so seven of the nine types that whereTestPlanCustomField handles
        // return null here. For example, a DATE or MULTI_CHOICE_SELECT_LIST test plan field gets a
        // clause from whereTestPlanCustomField but null from this method.
        switch (customFieldType) {
            case CHECKBOX:
                return new WhereTestPlanInSubQueryCheckboxCustomField(customFieldIds);
            case NUMBER:
                return new WhereTestPlanInSubQueryIntegerNumberCustomField(customFieldIds);
            // DECIMAL lands here too, even though NUMBER has a case above, because the integer and
            // decimal number clauses are separate classes and only the integer one has a sub-query
            // form.
            default:
                return null;
        }
    }
}

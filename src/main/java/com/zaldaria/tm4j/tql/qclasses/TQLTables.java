/*
 * Builds the shared query-path objects that TQL code reads from. Each public static final constant
 * is created by a TQLClassesFactory method, reached through the static import, from a single
 * string. Constants are set in declaration order when the class is first initialized and, being
 * final statics, are the same instances for every caller. Several constants share one interface
 * but get different strings, so code can hold more than one independent path of the same kind at
 * once, such as the three test-case paths or the four trace-link paths.
 */
package com.zaldaria.tm4j.tql.qclasses;

import static com.zaldaria.tm4j.tql.qclasses.TQLClassesFactory.*;

/**
 * A list of query classes used in TQL
 */
public class TQLTables {

    /**
     * The three test-case constants come from the same factory method with different strings;
     * which one a query uses decides which of these instances its conditions refer to, so they are
     * not interchangeable.
     */
    public static final TQLTestCase TEST_CASE = forTestCase("TC");
    public static final TQLTestCase MATRIX_TEST_CASE = forTestCase("matrixTestCase");
    public static final TQLTestCase TEST_CASE_SUB_QUERY = forTestCase("subQueryTestCase");
    public static final TQLTestData TEST_DATA = forTestData("testData");

    // general tables
    public static final TQLStatus TEST_CASE_STATUS = forStatus("testCaseStatus");
    public static final TQLStatus TEST_CASE_PRIORITY = forStatus("testCasePriority");
    public static final TQLStatus LAST_TEST_RESULT_STATUS = forStatus("lastTestResultStatus");
    public static final TQLStatus OPTION_VALUE = forStatus("optionValue");
    public static final TQLStatus TEST_RESULT_STATUS = forStatus("resultStatus");
    public static final TQLStatus TEST_SCRIPT_RESULT_STATUS = forStatus("scriptResultStatus");
    public static final TQLStatus ENVIRONMENT = forStatus("environment");
    public static final TQLStatus TEST_RUN_STATUS = forStatus("testRun");
    public static final TQLStatus TEST_PLAN_STATUS = forStatus("testPlan");
    public static final TQLStatus ITERATION = forStatus("iteration");
    public static final TQLStatus TEST_RESULT_ITERATION = forStatus("testResultIteration");

    /**
     * LABEL pairs with the two label-link constants below: TQLTestCaseLabel and TQLTestPlanLabel
     * each declare a labelId column and a label() foreign key beside their test-case or test-plan
     * key.
     */
    public static final TQLLabel LABEL = forLabel("label");
    public static final TQLTestCaseLabel TEST_CASE_LABEL = forTestCaseLabel("TEST_CASE_TO_LABEL");
    public static final TQLTestPlanLabel TEST_PLAN_LABEL = forTestPlanLabel("TEST_PLAN_TO_LABEL");
    public static final TQLTestRun TEST_RUN = forTestRun("TEST_RUN");
    public static final TQLTestRunItem TEST_RUN_ITEM = forTestRunItem("TEST_RUN_ITEM");
    /**
     * TEST_PLAN is built from "TEST_SET", not from a string matching its name; the factory
     * receives that string unchanged, so keep it as it stands when editing.
     */
    public static final TQLTestPlan TEST_PLAN = forTestPlan("TEST_SET");
    /**
     * Three folder constants share TQLFolder; FOLDER takes an upper-case string and the other two
     * camel-case ones, giving three separate instances.
     */
    public static final TQLFolder FOLDER = forFolder("FOLDER");
    public static final TQLFolder TEST_CASE_FOLDER = forFolder("testCaseFolder");
    public static final TQLFolder TEST_RUN_FOLDER = forFolder("testRunFolder");

    /**
     * TEST_RESULT and TEST_RESULT_SUB_QUERY are two TQLTestResult instances from different
     * strings, letting code refer to test results through two distinct objects at once.
     */
    public static final TQLTestResult TEST_RESULT = forTestResult("TEST_RESULT");
    public static final TQLTestResult TEST_RESULT_SUB_QUERY = forTestResult("subQueryTestResult");
    /**
     * Four TQLTraceLink instances come from forTraceLink; TRACE_LINK takes an upper-case string
     * and the other three camel-case ones.
     */
    public static final TQLTraceLink TRACE_LINK = forTraceLink("TRACE_LINK");
    public static final TQLTraceLink TRACE_LINK_ISSUE_REPORTED = forTraceLink("tlIssueReported");
    public static final TQLTraceLink TRACE_LINK_TEST_CASE = forTraceLink("traceLinkTestCase");
    public static final TQLTraceLink TRACE_LINK_TEST_RUN_TEST_PLAN = forTraceLink("traceLinkTestRunTestPlan");
    public static final TQLTraceLinkType TRACE_LINK_TYPE = forTraceLinkType("TRACE_LINK_TYPE");
    public static final TQLTestScriptResult TEST_SCRIPT_RESULT = forTestScriptResult("TEST_SCRIPT_RESULT");
    public static final TQLAttachment ATTACHMENT = forAttachment("ATTACHMENT");
    public static final TQLTraceLinkSettings TRACE_LINK_SETTINGS = forTraceLinkSettings("TRACE_LINK_SETTINGS");
    public static final TQLCustomField CUSTOM_FIELD = forCustomField("CUSTOM_FIELD");
    public static final TQLCustomFieldOption CUSTOM_FIELD_OPTION = forCustomFieldOption("CUSTOM_FIELD_OPTION");
    public static final TQLCustomFieldValue CUSTOM_FIELD_VALUE = forCustomFieldValue("CUSTOM_FIELD_VALUE");
    public static final TQLBDDScript BDDSCRIPT = forBddScript("BDDSCRIPT");
    public static final TQLChangeHistory CHANGE_HISTORY = forChangeHistory("CHANGE_HISTORY");
    public static final TQLChangeHistoryItem CHANGE_HISTORY_ITEM = forChangeHistoryItem("CHANGE_HISTORY_ITEM");
    /**
     * From here to the end, each interface has exactly one constant.
     */
    public static final TQLPermission PERMISSION = forPermission("PERMISSION");
    public static final TQLComment COMMENT = forComment("COMMENT");
    public static final TQLSavedFilter SAVED_FILTER = forSavedFilter("SAVED_FILTER");
    public static final TQLSavedReport SAVED_REPORT = forSavedReport("SAVED_REPORT");
    public static final TQLIssueLink ISSUE_LINK = forIssueLink("ISSUE_LINK");
}

/*
 * Holds one shared, prebuilt object per TQL entity name and returns it by string alias through the
 * TQLClasses interface. Each constant is built once from a name made by putting AO in front of an
 * upper-case base. Some constants also take a second string, which separates several objects built
 * on the same base, such as the eleven QStatus constants over RESULT_STATUS. All constants go into
 * one static map keyed by alias, and every accessor looks up that map and casts the result to the
 * interface type it returns. Only folder differs: for an unknown alias it builds a new QFolder
 * instead of returning null.
 */
package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.qclasses.TQLAttachment;
import com.zaldaria.tm4j.tql.qclasses.TQLBDDScript;
import com.zaldaria.tm4j.tql.qclasses.TQLChangeHistory;
import com.zaldaria.tm4j.tql.qclasses.TQLChangeHistoryItem;
import com.zaldaria.tm4j.tql.qclasses.TQLClasses;
import com.zaldaria.tm4j.tql.qclasses.TQLComment;
import com.zaldaria.tm4j.tql.qclasses.TQLCustomField;
import com.zaldaria.tm4j.tql.qclasses.TQLCustomFieldOption;
import com.zaldaria.tm4j.tql.qclasses.TQLCustomFieldValue;
import com.zaldaria.tm4j.tql.qclasses.TQLFolder;
import com.zaldaria.tm4j.tql.qclasses.TQLIssueLink;
import com.zaldaria.tm4j.tql.qclasses.TQLLabel;
import com.zaldaria.tm4j.tql.qclasses.TQLPermission;
import com.zaldaria.tm4j.tql.qclasses.TQLSavedFilter;
import com.zaldaria.tm4j.tql.qclasses.TQLSavedReport;
import com.zaldaria.tm4j.tql.qclasses.TQLStatus;
import com.zaldaria.tm4j.tql.qclasses.TQLTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTestCaseLabel;
import com.zaldaria.tm4j.tql.qclasses.TQLTestData;
import com.zaldaria.tm4j.tql.qclasses.TQLTestPlan;
import com.zaldaria.tm4j.tql.qclasses.TQLTestPlanLabel;
import com.zaldaria.tm4j.tql.qclasses.TQLTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTestRun;
import com.zaldaria.tm4j.tql.qclasses.TQLTestRunItem;
import com.zaldaria.tm4j.tql.qclasses.TQLTestScriptResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTraceLink;
import com.zaldaria.tm4j.tql.qclasses.TQLTraceLinkSettings;
import com.zaldaria.tm4j.tql.qclasses.TQLTraceLinkType;
import com.briledex.testmanager.tqlimpl.qclasses.QAttachment;
import com.briledex.testmanager.tqlimpl.qclasses.QBDDScript;
import com.briledex.testmanager.tqlimpl.qclasses.QChangeHistory;
import com.briledex.testmanager.tqlimpl.qclasses.QChangeHistoryItem;
import com.briledex.testmanager.tqlimpl.qclasses.QComment;
import com.briledex.testmanager.tqlimpl.qclasses.QCustomField;
import com.briledex.testmanager.tqlimpl.qclasses.QCustomFieldOption;
import com.briledex.testmanager.tqlimpl.qclasses.QCustomFieldValue;
import com.briledex.testmanager.tqlimpl.qclasses.QFolder;
import com.briledex.testmanager.tqlimpl.qclasses.QIssueLink;
import com.briledex.testmanager.tqlimpl.qclasses.QLabel;
import com.briledex.testmanager.tqlimpl.qclasses.QPermission;
import com.briledex.testmanager.tqlimpl.qclasses.QSavedFilter;
import com.briledex.testmanager.tqlimpl.qclasses.QSavedReport;
import com.briledex.testmanager.tqlimpl.qclasses.QStatus;
import com.briledex.testmanager.tqlimpl.qclasses.QTestCase;
import com.briledex.testmanager.tqlimpl.qclasses.QTestCaseLabel;
import com.briledex.testmanager.tqlimpl.qclasses.QTestData;
import com.briledex.testmanager.tqlimpl.qclasses.QTestPlan;
import com.briledex.testmanager.tqlimpl.qclasses.QTestPlanLabel;
import com.briledex.testmanager.tqlimpl.qclasses.QTestResult;
import com.briledex.testmanager.tqlimpl.qclasses.QTestRun;
import com.briledex.testmanager.tqlimpl.qclasses.QTestRunItem;
import com.briledex.testmanager.tqlimpl.qclasses.QTestScriptResult;
import com.briledex.testmanager.tqlimpl.qclasses.QTraceLink;
import com.briledex.testmanager.tqlimpl.qclasses.QTraceLinkSettings;
import com.briledex.testmanager.tqlimpl.qclasses.QTraceLinkType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * As a Spring component this class is created by the container, but all of its state lives in
 * static fields, so every instance and every caller gets the same objects.
 */
@Component
public class TQLClassesImpl implements TQLClasses {

    /**
     * Prefix joined to each base name below; changing it changes the first constructor argument of
     * every constant at once, and also of the fallback folder built in folder.
     */
    private static final String AO = "AO_4D28DD_";

    /**
     * Built with only the prefixed name and stored under the key "TC", while the two constants
     * after it reuse the same base with a second string and are stored under that same string.
     */
    private static final TQLTestCase TEST_CASE =
            new QTestCase(AO + "TEST_CASE");
    private static final TQLTestCase MATRIX_TEST_CASE =
            new QTestCase(AO + "TEST_CASE", "matrixTestCase");
    private static final TQLTestCase TEST_CASE_SUB_QUERY =
            new QTestCase(AO + "TEST_CASE", "subQueryTestCase");
    /**
     * Each constant in this run reuses the RESULT_STATUS base and differs only by its second
     * string; all are reached through status, whose key must equal that string, for example
     * status("testCasePriority") returns TEST_CASE_PRIORITY.
     */
    private static final TQLStatus TEST_CASE_STATUS =
            new QStatus(AO + "RESULT_STATUS", "testCaseStatus");
    private static final TQLStatus TEST_CASE_PRIORITY =
            new QStatus(AO + "RESULT_STATUS", "testCasePriority");
    private static final TQLStatus LAST_TEST_RESULT_STATUS =
            new QStatus(AO + "RESULT_STATUS", "lastTestResultStatus");
    private static final TQLStatus OPTION_VALUE =
            new QStatus(AO + "RESULT_STATUS", "optionValue");
    private static final TQLStatus TEST_RESULT_STATUS =
            new QStatus(AO + "RESULT_STATUS", "resultStatus");
    private static final TQLStatus TEST_SCRIPT_RESULT_STATUS =
            new QStatus(AO + "RESULT_STATUS", "scriptResultStatus");
    private static final TQLStatus ENVIRONMENT =
            new QStatus(AO + "RESULT_STATUS", "environment");
    private static final TQLStatus TEST_RUN_STATUS =
            new QStatus(AO + "RESULT_STATUS", "testRun");
    private static final TQLStatus TEST_PLAN_STATUS =
            new QStatus(AO + "RESULT_STATUS", "testPlan");
    private static final TQLStatus ITERATION =
            new QStatus(AO + "RESULT_STATUS", "iteration");
    private static final TQLStatus TEST_RESULT_ITERATION =
            new QStatus(AO + "RESULT_STATUS", "testResultIteration");
    /**
     * Stored under "testData" rather than its base name, so testData("TEST_CASE_PARAM") returns
     * null.
     */
    private static final TQLTestData TEST_DATA =
            new QTestData(AO + "TEST_CASE_PARAM");
    private static final TQLLabel LABEL =
            new QLabel(AO + "LABEL");
    private static final TQLTestCaseLabel TEST_CASE_LABEL =
            new QTestCaseLabel(AO + "TEST_CASE_TO_LABEL");
    private static final TQLTestPlanLabel TEST_PLAN_LABEL =
            new QTestPlanLabel(AO + "TEST_PLAN_TO_LABEL");
    private static final TQLTestRun TEST_RUN =
            new QTestRun(AO + "TEST_RUN");
    /**
     * Base name TEST_SET; its map key is also "TEST_SET", so testPlan must be called with that key
     * and not with "testPlan", which holds TEST_PLAN_STATUS.
     */
    private static final TQLTestPlan TEST_PLAN =
            new QTestPlan(AO + "TEST_SET");
    /**
     * The three folder constants share the FOLDER base; this plain one also passes "FOLDER" as its
     * second string, the same form folder uses for aliases it does not find.
     */
    private static final TQLFolder FOLDER =
            new QFolder(AO + "FOLDER", "FOLDER");
    private static final TQLFolder TEST_CASE_FOLDER =
            new QFolder(AO + "FOLDER", "testCaseFolder");
    private static final TQLFolder TEST_RUN_FOLDER =
            new QFolder(AO + "FOLDER", "testRunFolder");
    private static final TQLTestRunItem TEST_RUN_ITEM =
            new QTestRunItem(AO + "TEST_RUN_ITEM");
    private static final TQLTestResult TEST_RESULT =
            new QTestResult(AO + "TEST_RESULT");
    /**
     * Second instance over the TEST_RESULT base, kept apart from TEST_RESULT by its second string
     * and stored under that string.
     */
    private static final TQLTestResult TEST_RESULT_SUB_QUERY =
            new QTestResult(AO + "TEST_RESULT", "subQueryTestResult");
    private static final TQLTraceLink TRACE_LINK =
            new QTraceLink(AO + "TRACE_LINK");
    /**
     * The four trace-link constants share one base; only TRACE_LINK is keyed by the base name, and
     * the other three are keyed by their second strings.
     */
    private static final TQLTraceLink TRACE_LINK_ISSUE_REPORTED =
            new QTraceLink(AO + "TRACE_LINK", "tlIssueReported");
    private static final TQLTraceLink TRACE_LINK_TEST_CASE =
            new QTraceLink(AO + "TRACE_LINK", "traceLinkTestCase");
    private static final TQLTraceLink TRACE_LINK_TEST_RUN_TEST_PLAN =
            new QTraceLink(AO + "TRACE_LINK", "traceLinkTestRunTestPlan");
    private static final TQLTraceLinkType TRACE_LINK_TYPE =
            new QTraceLinkType(AO + "TRACE_LINK_TYPE");
    private static final TQLTestScriptResult TEST_SCRIPT_RESULT =
            new QTestScriptResult(AO + "TEST_SCRIPT_RESULT");
    private static final TQLAttachment ATTACHMENT =
            new QAttachment(AO + "ATTACHMENT");
    private static final TQLTraceLinkSettings TRACE_LINK_SETTINGS =
            new QTraceLinkSettings(AO + "TRACE_LINK_SETTINGS");
    private static final TQLCustomField CUSTOM_FIELD =
            new QCustomField(AO + "CUSTOM_FIELD");
    private static final TQLCustomFieldOption CUSTOM_FIELD_OPTION =
            new QCustomFieldOption(AO + "CUSTOM_FIELD_OPTION");
    private static final TQLCustomFieldValue CUSTOM_FIELD_VALUE =
            new QCustomFieldValue(AO + "CUSTOM_FIELD_VALUE");
    private static final TQLBDDScript BDDSCRIPT =
            new QBDDScript(AO + "BDDSCRIPT");
    private static final TQLChangeHistory CHANGE_HISTORY =
            new QChangeHistory(AO + "CHANGE_HISTORY");
    private static final TQLChangeHistoryItem CHANGE_HISTORY_ITEM =
            new QChangeHistoryItem(AO + "CHANGE_HISTORY_ITEM");
    private static final TQLPermission PERMISSION =
            new QPermission(AO + "PERMISSION");
    private static final TQLComment COMMENT =
            new QComment(AO + "COMMENT");
    private static final TQLSavedFilter SAVED_FILTER =
            new QSavedFilter(AO + "SAVED_FILTER");
    private static final TQLSavedReport SAVED_REPORT =
            new QSavedReport(AO + "SAVED_REPORT");
    private static final TQLIssueLink ISSUE_LINK =
            new QIssueLink(AO + "ISSUE_LINK");

    /**
     * Filled once by an anonymous HashMap subclass initializer while the class initializes, and
     * only read afterwards. Values are typed Object so one map can hold every kind; the cast in
     * each accessor decides the type, so a key that holds another kind fails with
     * ClassCastException at the call, while a missing key yields null. Keys are matched exactly
     * and are case-sensitive.
     */
    private static final Map<String, Object> map = new HashMap<String, Object>() {{
        put("TC", TEST_CASE);
        put("matrixTestCase", MATRIX_TEST_CASE);
        put("subQueryTestCase", TEST_CASE_SUB_QUERY);
        put("optionValue", OPTION_VALUE);
        put("resultStatus", TEST_RESULT_STATUS);
        put("lastTestResultStatus", LAST_TEST_RESULT_STATUS);
        put("scriptResultStatus", TEST_SCRIPT_RESULT_STATUS);
        put("environment", ENVIRONMENT);
        put("testCasePriority", TEST_CASE_PRIORITY);
        put("testCaseStatus", TEST_CASE_STATUS);
        // "testRun" and "testPlan" hold status constants, not the TEST_RUN and TEST_PLAN entities:
        // status("testRun") returns TEST_RUN_STATUS, whereas testRun("testRun") casts a QStatus to
        // TQLTestRun and throws ClassCastException.
        put("testRun", TEST_RUN_STATUS);
        put("testPlan", TEST_PLAN_STATUS);
        put("iteration", ITERATION);
        put("testResultIteration", TEST_RESULT_ITERATION);
        put("label", LABEL);
        put("TEST_CASE_TO_LABEL", TEST_CASE_LABEL);
        put("TEST_PLAN_TO_LABEL", TEST_PLAN_LABEL);
        put("TEST_RUN", TEST_RUN);
        put("TEST_SET", TEST_PLAN);
        put("FOLDER", FOLDER);
        put("testCaseFolder", TEST_CASE_FOLDER);
        put("testRunFolder", TEST_RUN_FOLDER);
        put("TEST_RUN_ITEM", TEST_RUN_ITEM);
        put("TEST_RESULT", TEST_RESULT);
        put("subQueryTestResult", TEST_RESULT_SUB_QUERY);
        put("TRACE_LINK", TRACE_LINK);
        put("tlIssueReported", TRACE_LINK_ISSUE_REPORTED);
        put("traceLinkTestCase", TRACE_LINK_TEST_CASE);
        put("traceLinkTestRunTestPlan", TRACE_LINK_TEST_RUN_TEST_PLAN);
        put("TEST_SCRIPT_RESULT", TEST_SCRIPT_RESULT);
        put("TRACE_LINK_TYPE", TRACE_LINK_TYPE);
        put("ATTACHMENT", ATTACHMENT);
        put("TRACE_LINK_SETTINGS", TRACE_LINK_SETTINGS);
        put("CUSTOM_FIELD", CUSTOM_FIELD);
        put("CUSTOM_FIELD_OPTION", CUSTOM_FIELD_OPTION);
        put("CUSTOM_FIELD_VALUE", CUSTOM_FIELD_VALUE);
        put("testData", TEST_DATA);
        put("BDDSCRIPT", BDDSCRIPT);
        put("CHANGE_HISTORY", CHANGE_HISTORY);
        put("CHANGE_HISTORY_ITEM", CHANGE_HISTORY_ITEM);
        put("PERMISSION", PERMISSION);
        put("COMMENT", COMMENT);
        put("SAVED_FILTER", SAVED_FILTER);
        put("SAVED_REPORT", SAVED_REPORT);
        put("ISSUE_LINK", ISSUE_LINK);
    }};

    /**
     * Returns TEST_CASE for "TC" and the other two test-case constants for their own keys; any
     * other key gives null, or a ClassCastException if it names an entry of another kind.
     */
    @Override
    public TQLTestCase testCase(String alias) {
        return (TQLTestCase) map.get(alias);
    }

    @Override
    public TQLTestRun testRun(String alias) {
        return (TQLTestRun) map.get(alias);
    }

    @Override
    public TQLTestPlan testPlan(String alias) {
        return (TQLTestPlan) map.get(alias);
    }

    @Override
    public TQLStatus status(String alias) {
        return (TQLStatus) map.get(alias);
    }

    @Override
    public TQLLabel label(String alias) {
        return (TQLLabel) map.get(alias);
    }

    @Override
    public TQLTestCaseLabel testCaseLabel(String alias) {
        return (TQLTestCaseLabel) map.get(alias);
    }

    @Override
    public TQLTestPlanLabel testPlanLabel(String alias) {
        return (TQLTestPlanLabel) map.get(alias);
    }

    /**
     * Unlike the other accessors, this one never returns null for an unknown alias.
     */
    @Override
    public TQLFolder folder(String alias) {
        // A hit on "FOLDER", "testCaseFolder" or "testRunFolder" returns the shared constant.
        TQLFolder tqlFolder = (TQLFolder) map.get(alias);
        if (tqlFolder != null) {
            return tqlFolder;
        }
        // Any other alias, null included, gets a new QFolder over the FOLDER base with that alias
        // as its second string. The new object is not added to the map, so two calls with "x"
        // return two distinct objects.
        return new QFolder(AO + "FOLDER", alias);
    }

    @Override
    public TQLTestRunItem testRunItem(String alias) {
        return (TQLTestRunItem) map.get(alias);
    }

    /**
     * Keys "TEST_RESULT" and "subQueryTestResult" are the only ones that return a test result.
     */
    @Override
    public TQLTestResult testResult(String alias) {
        return (TQLTestResult) map.get(alias);
    }

    /**
     * "TRACE_LINK", "tlIssueReported", "traceLinkTestCase" and "traceLinkTestRunTestPlan" each
     * return a different constant over the same base.
     */
    @Override
    public TQLTraceLink traceLink(String alias) {
        return (TQLTraceLink) map.get(alias);
    }

    @Override
    public TQLTestData testData(String alias) {
        return (TQLTestData) map.get(alias);
    }

    @Override
    public TQLTraceLinkType traceLinkType(String alias) {
        return (TQLTraceLinkType) map.get(alias);
    }

    @Override
    public TQLTestScriptResult testScriptResult(String alias) {
        return (TQLTestScriptResult) map.get(alias);
    }

    @Override
    public TQLAttachment attachment(String alias) {
        return (TQLAttachment) map.get(alias);
    }

    /**
     * The key must be exactly "TRACE_LINK_SETTINGS"; other keys give null, or a cast failure if
     * they name an entry of another kind.
     */
    @Override
    public TQLTraceLinkSettings traceLinkSettings(String alias) {
        return (TQLTraceLinkSettings) map.get(alias);
    }

    @Override
    public TQLCustomField customField(String alias) {
        return (TQLCustomField) map.get(alias);
    }

    @Override
    public TQLCustomFieldValue customFieldValue(String alias) {
        return (TQLCustomFieldValue) map.get(alias);
    }

    @Override
    public TQLCustomFieldOption customFieldOption(String alias) {
        return (TQLCustomFieldOption) map.get(alias);
    }

    /**
     * The accessor name differs from the key: the constant is stored under "BDDSCRIPT".
     */
    @Override
    public TQLBDDScript bddTestScript(String alias) {
        return (TQLBDDScript) map.get(alias);
    }

    @Override
    public TQLChangeHistory changeHistory(String alias) {
        return (TQLChangeHistory) map.get(alias);
    }

    @Override
    public TQLChangeHistoryItem changeHistoryItem(String alias) {
        return (TQLChangeHistoryItem) map.get(alias);
    }

    @Override
    public TQLPermission permission(String alias) {
        return (TQLPermission) map.get(alias);
    }

    @Override
    public TQLComment comment(String alias) {
        return (TQLComment) map.get(alias);
    }

    @Override
    public TQLSavedFilter savedFilter(String alias) {
        return (TQLSavedFilter) map.get(alias);
    }

    @Override
    public TQLSavedReport savedReport(String alias) {
        return (TQLSavedReport) map.get(alias);
    }

    /**
     * Last lookup in the table. Adding a new entity takes a constant, a map entry and an accessor
     * like this one, and the key chosen for the map entry is the string that callers must pass.
     */
    @Override
    public TQLIssueLink issueLink(String alias) {
        return (TQLIssueLink) map.get(alias);
    }
}

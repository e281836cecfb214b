/*
 * Gives static access to the table path objects. setTqlClasses stores one TQLClasses
 * implementation in a static field, and each for method hands its alias to the matching method of
 * that implementation and returns the result unchanged. Registration must come before the first
 * lookup, because until then the field is null and every lookup throws NullPointerException. All
 * callers that load this class share the one stored implementation, so a later setTqlClasses call
 * replaces it for every caller.
 */
package com.zaldaria.tm4j.tql.qclasses;

public class TQLClassesFactory {
  /**
   * Only setTqlClasses writes this field; nothing else resets it.
   */
  private static TQLClasses tqlClasses;

  /**
   * Replaces any earlier registration, and passing null returns lookups to the failing state.
   */
  public static void setTqlClasses(TQLClasses tqlClasses) {
    TQLClassesFactory.tqlClasses = tqlClasses;
  }

  /**
   * Reads the field on each call, so every lookup uses the latest registration.
   */
  private static TQLClasses getTqlClasses() {
    return tqlClasses;
  }

  public static TQLTestCase forTestCase(String alias) {
    return getTqlClasses().testCase(alias);
  }

  public static TQLTestRun forTestRun(String alias) {
    return getTqlClasses().testRun(alias);
  }

  public static TQLTestPlan forTestPlan(String alias) {
    return getTqlClasses().testPlan(alias);
  }

  public static TQLStatus forStatus(String alias) {
    return getTqlClasses().status(alias);
  }

  public static TQLTestData forTestData(String alias) {
    return getTqlClasses().testData(alias);
  }

  public static TQLLabel forLabel(String alias) {
    return getTqlClasses().label(alias);
  }

  public static TQLTestCaseLabel forTestCaseLabel(String alias) {
    return getTqlClasses().testCaseLabel(alias);
  }

  public static TQLTestPlanLabel forTestPlanLabel(String alias) {
    return getTqlClasses().testPlanLabel(alias);
  }

  public static TQLFolder forFolder(String alias) {
    return getTqlClasses().folder(alias);
  }

  public static TQLTestRunItem forTestRunItem(String alias) {
    return getTqlClasses().testRunItem(alias);
  }

  public static TQLTestResult forTestResult(String alias) {
    return getTqlClasses().testResult(alias);
  }

  public static TQLTraceLink forTraceLink(String alias) {
    return getTqlClasses().traceLink(alias);
  }

  public static TQLTraceLinkType forTraceLinkType(String alias) {
    return getTqlClasses().traceLinkType(alias);
  }

  public static TQLTestScriptResult forTestScriptResult(String alias) {
    return getTqlClasses().testScriptResult(alias);
  }

  public static TQLAttachment forAttachment(String alias) {
    return getTqlClasses().attachment(alias);
  }

  public static TQLTraceLinkSettings forTraceLinkSettings(String alias) {
    return getTqlClasses().traceLinkSettings(alias);
  }

  public static TQLCustomField forCustomField(String alias) {
    return getTqlClasses().customField(alias);
  }

  public static TQLCustomFieldOption forCustomFieldOption(String alias) {
    return getTqlClasses().customFieldOption(alias);
  }

  public static TQLCustomFieldValue forCustomFieldValue(String alias) {
    return getTqlClasses().customFieldValue(alias);
  }

  /**
   * Forwards to bddTestScript, the one method whose name differs from its factory method.
   */
  public static TQLBDDScript forBddScript(String alias) {
    return getTqlClasses().bddTestScript(alias);
  }

  public static TQLChangeHistory forChangeHistory(String alias) {
    return getTqlClasses().changeHistory(alias);
  }

  public static TQLPermission forPermission(String alias) {
    return getTqlClasses().permission(alias);
  }

  public static TQLComment forComment(String alias) {
    return getTqlClasses().comment(alias);
  }

  public static TQLSavedFilter forSavedFilter(String alias) {
    return getTqlClasses().savedFilter(alias);
  }

  public static TQLSavedReport forSavedReport(String alias) {
    return getTqlClasses().savedReport(alias);
  }

  public static TQLChangeHistoryItem forChangeHistoryItem(String alias) {
    return getTqlClasses().changeHistoryItem(alias);
  }

  public static TQLIssueLink forIssueLink(String alias) {
    return getTqlClasses().issueLink(alias);
  }
}

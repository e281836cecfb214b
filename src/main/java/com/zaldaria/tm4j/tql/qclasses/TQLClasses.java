/*
 * Abstracts how the query path objects are created. Each method builds one of the table interfaces
 * of this package for the given alias, and TQLClassesFactory forwards its static calls to
 * whichever implementation is registered.
 */
package com.zaldaria.tm4j.tql.qclasses;

public interface TQLClasses {

  TQLTestCase testCase(String alias);
  TQLTestRun testRun(String alias);
  TQLTestPlan testPlan(String alias);
  TQLTestData testData(String alias);
  TQLStatus status(String alias);
  TQLLabel label(String alias);
  TQLTestCaseLabel testCaseLabel(String alias);
  TQLTestPlanLabel testPlanLabel(String alias);
  TQLFolder folder(String alias);
  TQLTestRunItem testRunItem(String alias);
  TQLTestResult testResult(String alias);
  TQLTraceLink traceLink(String alias);
  TQLTraceLinkType traceLinkType(String alias);
  TQLTestScriptResult testScriptResult(String alias);
  TQLAttachment attachment(String alias);
  TQLTraceLinkSettings traceLinkSettings(String alias);
  TQLCustomField customField(String alias);
  TQLCustomFieldValue customFieldValue(String alias);
  TQLCustomFieldOption customFieldOption(String alias);
  /**
   * Named bddTestScript here, while the factory exposes it as forBddScript.
   */
  TQLBDDScript bddTestScript(String alias);
  TQLChangeHistory changeHistory(String alias);
  TQLPermission permission(String alias);
  TQLComment comment(String alias);
  TQLSavedFilter savedFilter(String alias);
  TQLSavedReport savedReport(String alias);
  TQLChangeHistoryItem changeHistoryItem(String alias);
  TQLIssueLink issueLink(String alias);
}

/*
 * Represents one trace link between an issue, web link or Confluence page and a test case, run or
 * plan, plus any linked test results. The three factory methods build a link from a query result
 * tuple. Each reads the key and name columns for one target and hands the new object to a guarded
 * setter. The setters for test case, run and plan accept only objects with a non-null key, so a
 * tuple without a key yields a link whose target stays null.
 */
package com.zaldaria.tm4j.reports.dto;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Model Class for Trace Link Report
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TraceLinkReportDTO  {

  /**
   * FIELD access makes JAXB bind these eight fields directly, so a field appears in the output
   * whenever it is non-null, whatever the getters do.
   */
  private IssueReportDTO issue;

  private TestCaseReportDTO testCase;

  private TestRunReportDTO testRun;

  private TestPlanReportDTO testPlan;

  private WebLinkReportDTO webLink;

  private ConfluencePageReportDTO confluencePage;

  private Number testResultId;

  private List<TestResultReportDTO> testResults;

  /**
   * No-argument constructor used by the factory methods; JAXB also needs one to create instances.
   */
  public TraceLinkReportDTO() {
  }

  /**
   * Assigns directly, without the key check done in setTestCase, so a test case with a null key is
   * kept through this path.
   */
  public TraceLinkReportDTO(TestCaseReportDTO testCase) {
    this.testCase = testCase;
  }

  public Number getTestResultId() {
    return testResultId;
  }

  public void setTestResultId(Number testResultId) {
    this.testResultId = testResultId;
  }

  /**
   * Alias of setTestResultId that writes the same field.
   */
  public void setTestResultIdFromTestScript(Number testResultIdFromTestScriptResult) {
    testResultId = testResultIdFromTestScriptResult;
  }

  public TestCaseReportDTO getTestCase() {
    return testCase;
  }

  /**
   * Null input or input with a null key is ignored and the old value kept, so this setter cannot
   * clear the test case.
   */
  public void setTestCase(TestCaseReportDTO testCase) {
    if (testCase != null && testCase.getKey() != null)
      this.testCase = testCase;
  }

  public TestRunReportDTO getTestRun() {
    return testRun;
  }

  /**
   * Same guard as setTestCase: a run without a key leaves the current value in place.
   */
  public void setTestRun(TestRunReportDTO testRun) {
    if (testRun != null && testRun.getKey() != null)
      this.testRun = testRun;
  }

  public TestPlanReportDTO getTestPlan() {
    return testPlan;
  }

  /**
   * Same guard: a plan without a key leaves the current value in place.
   */
  public void setTestPlan(TestPlanReportDTO testPlan) {
    if (testPlan != null && testPlan.getKey() != null)
      this.testPlan = testPlan;
  }

  public IssueReportDTO getIssue() {
    return issue;
  }

  public void setIssue(IssueReportDTO issue) {
    this.issue = issue;
  }

  public List<TestResultReportDTO> getTestResults() {
    return testResults;
  }

  public void setTestResults(List<TestResultReportDTO> testResults) {
    this.testResults = testResults;
  }

  /**
   * Creates the list on first use, so testResults stays null until a result is added or a list is
   * set.
   */
  public void addResult(TestResultReportDTO testResultReportDTO) {
    if (testResults == null)
      testResults = new ArrayList<>();
    testResults.add(testResultReportDTO);
  }

  public ConfluencePageReportDTO getConfluencePage() {
    return confluencePage;
  }

  public void setConfluencePage(ConfluencePageReportDTO confluencePage) {
    this.confluencePage = confluencePage;
  }

  public WebLinkReportDTO getWebLink() {
    return webLink;
  }

  public void setWebLink(WebLinkReportDTO webLink) {
    this.webLink = webLink;
  }

  /**
   * If the tuple's run key column is null, setTestRun drops the new run and the returned link has
   * a null testRun.
   */
  public static TraceLinkReportDTO createForTupleWithTestRun(Tuple tuple) {
    TraceLinkReportDTO traceLinkReportDTO = new TraceLinkReportDTO();
    TestRunReportDTO testRunReportDTO = new TestRunReportDTO();
    testRunReportDTO.setKey(tuple.get(TQLTables.TEST_RUN.key()));
    testRunReportDTO.setName(tuple.get(TQLTables.TEST_RUN.name()));
    traceLinkReportDTO.setTestRun(testRunReportDTO);
    return traceLinkReportDTO;
  }

  /**
   * A null plan key in the tuple leaves testPlan null on the returned link.
   */
  public static TraceLinkReportDTO createForTupleWithTestPlan(Tuple tuple) {
    TraceLinkReportDTO traceLinkReportDTO = new TraceLinkReportDTO();
    TestPlanReportDTO testPlanReportDTO = new TestPlanReportDTO();
    testPlanReportDTO.setKey(tuple.get(TQLTables.TEST_PLAN.key()));
    testPlanReportDTO.setName(tuple.get(TQLTables.TEST_PLAN.name()));
    traceLinkReportDTO.setTestPlan(testPlanReportDTO);
    return traceLinkReportDTO;
  }

  /**
   * Fills key and name from the tuple, then has TestCaseReportDTO read its status and last result
   * status from the same tuple, passing the project's default statuses through. setTestCase runs
   * last and keeps the case only if its key is non-null.
   */
  public static TraceLinkReportDTO createForTupleWithTestCase(Tuple tuple,
      List<StatusReportDTO> defaultStatusesByProject) {

    TraceLinkReportDTO traceLinkReportDTO = new TraceLinkReportDTO();
    TestCaseReportDTO testCaseReportDTO = new TestCaseReportDTO();

    testCaseReportDTO.setKey(tuple.get(TQLTables.TEST_CASE.key()));
    testCaseReportDTO.setName(tuple.get(TQLTables.TEST_CASE.name()));

    testCaseReportDTO.addStatusFromTuple(tuple);
    testCaseReportDTO.addLastTestResultStatusFromTuple(tuple, defaultStatusesByProject);

    traceLinkReportDTO.setTestCase(testCaseReportDTO);
    return traceLinkReportDTO;
  }
}

/*
 * Single entry point for test case operations used by other domains. It routes average-time and
 * last-execution-status updates to the update service, TQL searches to the search service, and
 * bulk unarchiving to the unarchive service. It keeps no state beyond those three injected
 * services and returns each ServiceResult unchanged.
 */
package com.zaldaria.tm4j.domain.testcase;

import com.zaldaria.tm4j.domain.common.dto.PaginatedResultsDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testcase.service.TestCaseUnarchiveService;
import com.zaldaria.tm4j.domain.testcase.service.TestCaseUpdateService;
import com.zaldaria.tm4j.domain.testcase.service.search.TestCaseSearchService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestCaseFacade {

  private final TestCaseUpdateService testCaseUpdateService;
  private final TestCaseSearchService testCaseSearchService;
  private final TestCaseUnarchiveService testCaseUnarchiveService;

  @Autowired
  public TestCaseFacade(TestCaseUpdateService testCaseUpdateService, TestCaseSearchService testCaseSearchService,
                        TestCaseUnarchiveService testCaseUnarchiveService) {
    this.testCaseUpdateService = testCaseUpdateService;
    this.testCaseSearchService = testCaseSearchService;
    this.testCaseUnarchiveService = testCaseUnarchiveService;
  }

  /**
   * Both recalculation methods take the same list of test case ids and go to the update service.
   */
  public ServiceResult updateTestCaseAverageTime(List<Integer> testCaseIds) {
    return testCaseUpdateService.updateTestCaseAverageTime(testCaseIds);
  }

  /**
   * startAt, maxResults and archived are boxed types passed through unchanged, nulls included, so
   * any defaults come from the search service.
   */
  public ServiceResult<PaginatedResultsDTO<Integer>> searchTestCaseIdsByTQL(String tql, Long startAt, Long maxResults, Boolean archived) {
    return testCaseSearchService.searchTestCaseIdsByTQL(tql, startAt, maxResults, archived);
  }

  /**
   * Unlike the id-only search, this one also forwards the fields string and returns rows as maps
   * keyed by String.
   */
  public ServiceResult<PaginatedResultsDTO<Map<String, Object>>> searchTestCasesByTQL(String tql, Long startAt, Long maxResults,
                                                                                       String fields, Boolean archived) {
    return testCaseSearchService.searchTestCasesByTQL(tql, startAt, maxResults, fields, archived);
  }

  public ServiceResult updateTestCaseLastTestExecutionStatus(List<Integer> testCaseIds) {
    return testCaseUpdateService.updateTestCaseLastTestExecutionStatus(testCaseIds);
  }

  /**
   * The Long payload comes straight from the unarchive service, and nothing here reads or alters
   * it.
   */
  public ServiceResult<Long> unarchiveInBulk(List<Integer> testCaseIds) {
    return testCaseUnarchiveService.unarchiveInBulk(testCaseIds);
  }
}

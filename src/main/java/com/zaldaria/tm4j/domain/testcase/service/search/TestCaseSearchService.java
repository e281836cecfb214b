/*
 * Entry point for test case TQL searches. Id-only searches and full field searches are passed to
 * their dedicated services, with arguments and results unchanged.
 */
package com.zaldaria.tm4j.domain.testcase.service.search;

import com.zaldaria.tm4j.domain.common.dto.PaginatedResultsDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestCaseSearchService {
    private final SearchTestCaseIdsByTQLService searchTestCaseIdsByTQLService;
    private final SearchTestCasesByTQLService searchTestCasesByTQLService;

    @Autowired
    public TestCaseSearchService(SearchTestCaseIdsByTQLService searchTestCaseIdsByTQLService,
                                 SearchTestCasesByTQLService searchTestCasesByTQLService) {
        this.searchTestCasesByTQLService = searchTestCasesByTQLService;
        this.searchTestCaseIdsByTQLService = searchTestCaseIdsByTQLService;
    }

    public ServiceResult<PaginatedResultsDTO<Integer>> searchTestCaseIdsByTQL(String tql, Long startAt, Long maxResults, Boolean archived) {
        return searchTestCaseIdsByTQLService.run(tql, startAt, maxResults, archived);
    }

    /**
     * The full search calls the id search service internally, so both methods share the same
     * paging and total-count logic.
     */
    public ServiceResult<PaginatedResultsDTO<Map<String, Object>>> searchTestCasesByTQL(String tql, Long startAt, Long maxResults, String fields, Boolean archived) {
        return searchTestCasesByTQLService.run(tql, startAt, maxResults, fields, archived);
    }

}

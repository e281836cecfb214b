/*
 * Runs a TQL search for test case ids and returns one page of ids plus the total match count,
 * wrapped in a ServiceResult. Two separate repository queries supply the page and the count. Both
 * use the same tql and archived filter, so the total does not depend on startAt or maxResults.
 */
package com.zaldaria.tm4j.domain.testcase.service.search;

import com.zaldaria.tm4j.domain.common.dto.PaginatedResultsDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testcase.repository.TestCaseRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchTestCaseIdsByTQLService {
    private final TestCaseRepository testCaseRepository;

    @Autowired
    public SearchTestCaseIdsByTQLService(TestCaseRepository testCaseRepository) {
        this.testCaseRepository = testCaseRepository;
    }

    /**
     * The arguments are passed through without validation or defaults, and the result is always
     * built as a success.
     */
    public ServiceResult<PaginatedResultsDTO<Integer>> run(String tql, Long startAt, Long maxResults, Boolean archived) {
        PaginatedResultsDTO<Integer> paginatedResultsDTO = getPaginatedResultsDTO(tql, startAt, maxResults, archived);
        return ServiceResult.build(paginatedResultsDTO);
    }

    private PaginatedResultsDTO<Integer> getPaginatedResultsDTO(String tql, Long startAt, Long maxResults, Boolean archived) {
        List<Integer> testCaseIds = getTestCaseIds(tql, startAt, maxResults, archived);
        // The count ignores paging so the DTO can report every match; for example, 230 matches
        // with maxResults 50 still give a total of 230.
        Long count = getCount(tql, archived);
        return PaginatedResultsDTO.build(testCaseIds, count, startAt, maxResults);
    }

    private List<Integer> getTestCaseIds(String tql, Long startAt, Long maxResults, Boolean archived) {
        return testCaseRepository.getTestCaseIdsByTQL(tql, startAt, maxResults, archived);
    }

    private Long getCount(String tql, Boolean archived) {
        return testCaseRepository.getTestCaseCountByTQL(tql, archived);
    }
}

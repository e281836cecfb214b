/*
 * Turns a TQL search into a page of test case field maps. It first gets the paged ids and the
 * total from SearchTestCaseIdsByTQLService. It then loads the matching entities and lets
 * TestCaseFieldsResolver map the requested fields for each one. Finally it reorders the maps to
 * follow the id order of the search page. The total and paging values come from the id search, so
 * this class runs no count query of its own.
 */
package com.zaldaria.tm4j.domain.testcase.service.search;

import com.zaldaria.tm4j.domain.common.dto.PaginatedResultsDTO;
import com.zaldaria.tm4j.domain.common.utils.ResultsUtils;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testcase.fieldsresolver.TestCaseFieldsResolver;
import com.zaldaria.tm4j.domain.testcase.repository.TestCaseRepository;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchTestCasesByTQLService {
    private final TestCaseRepository testCaseRepository;
    private final TestCaseFieldsResolver testCaseFieldsResolver;
    private final SearchTestCaseIdsByTQLService searchTestCaseIdsByTQLService;

    @Autowired
    public SearchTestCasesByTQLService(TestCaseRepository testCaseRepository,
                                       TestCaseFieldsResolver testCaseFieldsResolver,
                                       SearchTestCaseIdsByTQLService searchTestCaseIdsByTQLService) {
        this.testCaseRepository = testCaseRepository;
        this.testCaseFieldsResolver = testCaseFieldsResolver;
        this.searchTestCaseIdsByTQLService = searchTestCaseIdsByTQLService;
    }

    /**
     * fields is a raw string that goes straight to the fields resolver; archived is passed on to
     * the id search.
     */
    public ServiceResult<PaginatedResultsDTO<Map<String, Object>>> run(String tql, Long startAt, Long maxResults, String fields, Boolean archived) {
        PaginatedResultsDTO<Map<String, Object>> paginatedTestCases = getPaginatedResultsDTO(tql, startAt, maxResults, fields, archived);
        return ServiceResult.build(paginatedTestCases);
    }

    private PaginatedResultsDTO<Map<String, Object>> getPaginatedResultsDTO(String tql, Long startAt, Long maxResults, String fields, Boolean archived) {
        // Reusing the id service keeps filtering, paging and counting the same for both the id
        // search and the full search.
        PaginatedResultsDTO<Integer> paginatedTestCaseIds = getPaginatedTestCaseIds(tql, startAt, maxResults, archived);
        Long count = paginatedTestCaseIds.getTotal();
        List<Integer> testCaseIds = paginatedTestCaseIds.getResults();
        List<Map<String, Object>> orderedTestCasesMap = getOrderedTestCasesMap(testCaseIds, fields);
        return PaginatedResultsDTO.build(orderedTestCasesMap, count, startAt, maxResults);
    }

    private List<Map<String, Object>> getOrderedTestCasesMap(List<Integer> testCaseIds, String fields) {
        TestCaseEntity[] testCaseEntities = getTestCaseEntities(testCaseIds);
        List<Map<String, Object>> testCasesMap = getTestCasesMap(fields, testCaseEntities);
        // Reordering by the page's id list keeps the result in search order whatever order the
        // entities were loaded in.
        return ResultsUtils.orderResultsById(testCaseIds, testCasesMap);
    }

    private List<Map<String, Object>> getTestCasesMap(String fields, TestCaseEntity[] testCaseEntities) {
        // The resolver is chosen from the loaded entities and the fields string, and then maps
        // that same entity array.
        return testCaseFieldsResolver.resolveForSearchTestCasesByTQL(testCaseEntities, fields).mapAll(testCaseEntities);
    }

    private TestCaseEntity[] getTestCaseEntities(List<Integer> testCaseIds) {
        return testCaseRepository.getTestCaseEntitiesByIds(testCaseIds);
    }

    private PaginatedResultsDTO<Integer> getPaginatedTestCaseIds(String tql, Long startAt, Long maxResults, Boolean archived) {
        // getResult() is read without checking validity, which relies on the id service always
        // building a result from a DTO.
        return searchTestCaseIdsByTQLService.run(tql, startAt, maxResults, archived).getResult();
    }
}

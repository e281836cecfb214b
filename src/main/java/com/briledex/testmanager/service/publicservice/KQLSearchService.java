/*
 * Runs KQL searches for test plans and test cases. Each search checks the query, translates it
 * into TQL and passes the TQL to the existing TQL search components. validateKQL rejects empty
 * text and parses the query before any translation. Each search method catches three exception
 * types and turns them into a ServiceResult that carries only validation messages, so callers
 * receive errors as data rather than as exceptions.
 */
package com.briledex.testmanager.service.publicservice;

import com.zaldaria.atm.kqlfilter.InvalidQueryException;
import com.zaldaria.atm.kqlfilter.KqlQuery;
import com.zaldaria.atm.kqlfilter.QueryValueNotFoundException;
import com.zaldaria.tm4j.domain.common.dto.PaginatedResultsDTO;
import com.zaldaria.tm4j.domain.testcase.TestCaseFacade;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.exceptions.NotEmptyException;
import com.zaldaria.tm4j.tql.exceptions.UnrecognizedFieldException;
import com.zaldaria.tm4j.tql.helpers.TestCaseOrderByQueryString;
import com.atlassian.extras.common.log.Logger;
import com.briledex.testmanager.service.aokql.KqlQueryFactory;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.tqlkqltranslator.KQLParser;
import com.briledex.testmanager.service.tqlkqltranslator.KQLType;
import com.briledex.testmanager.service.tqlkqltranslator.TestCaseKQLTranslator;
import com.briledex.testmanager.service.tqlkqltranslator.TestPlanKQLTranslator;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.utils.LogUtils;

import java.util.List;

import org.ofbiz.core.util.UtilValidate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KQLSearchService {

    private static final Logger.Log log = LogUtils.getLog(KQLSearchService.class);

    private final KqlQueryFactory kqlQueryFactory;
    private TQLSearchService tqlSearchService;
    private TestCaseFacade testCaseFacade;
    private final TQLDatabaseAccessor databaseAccessor;

    @Autowired
    public KQLSearchService(KqlQueryFactory kqlQueryFactory,
                            TQLSearchService tqlSearchService,
                            TestCaseFacade testCaseFacade,
                            TQLDatabaseAccessor databaseAccessor) {
        this.kqlQueryFactory = kqlQueryFactory;
        this.tqlSearchService = tqlSearchService;
        this.testCaseFacade = testCaseFacade;
        this.databaseAccessor = databaseAccessor;
    }

    public ServiceResult searchForTestPlans(String kql, Integer startAt, Integer maxResults) {
        try {
            validateKQL(kql, KQLType.TEST_PLAN);
            String tql = new TestPlanKQLTranslator(databaseAccessor, new KQLParser()).toTQL(kql);
            // The same PublicServiceHelper limit is applied to test case searches, so both
            // searches treat maxResults alike.
            return tqlSearchService.searchForTestPlans(tql, startAt, PublicServiceHelper.getLimit(maxResults));
        } catch (InvalidQueryException e) {
            return handleQueryParseError(e);
        } catch (NotEmptyException e) {
            return handleNotEmptyException();
        } catch (UnrecognizedFieldException e) {
            return handleUnrecognizedFieldException(e);
        }
    }

    /**
     * Unlike the plan search, the caller supplies the parser, and the result is one page of test
     * case ids plus the total number of matches, not the entities themselves.
     */
    public ServiceResult<List<Integer>> searchForTestCases(String kql, KQLParser kqlParser, Integer startAt, Integer maxResults, TestCaseOrderByQueryString sort) {
        try {
            validateKQL(kql, KQLType.TEST_CASE);
            String tql = new TestCaseKQLTranslator(databaseAccessor, kqlParser).toTQL(kql);

            // An empty sort leaves the translated TQL unchanged; otherwise the ordering is
            // appended after translation, so it never goes through the KQL checks.
            if (!sort.isEmpty()) {
                tql = sort.addToTQL(tql, databaseAccessor);
            }

            log.debug("Search for test cases:\nKQL [" + kql + "]\nTQL [" + tql + "]");

            // The facade returns its own ServiceResult type; only its page of ids and its total
            // are copied into this module's ServiceResult, together with a new, empty
            // ValidationResult.
            com.zaldaria.tm4j.domain.common.validator.ServiceResult<PaginatedResultsDTO<Integer>> serviceResult = searchTestCaseIdsByTQL(startAt, maxResults, tql);
            PaginatedResultsDTO<Integer> paginatedResultsDTO = serviceResult.getResult();
            List<Integer> paginatedResults = paginatedResultsDTO.getResults();
            Long totalCount = paginatedResultsDTO.getTotal();
            log.debug("Found total of " + paginatedResultsDTO.getTotal() + " test cases");
            return new ServiceResult<>(new ValidationResult(), paginatedResults, totalCount);
        } catch (InvalidQueryException e) {
            return handleQueryParseError(e);
        } catch (NotEmptyException e) {
            return handleNotEmptyException();
        } catch (UnrecognizedFieldException e) {
            return handleUnrecognizedFieldException(e);
        }
    }

    private com.zaldaria.tm4j.domain.common.validator.ServiceResult<PaginatedResultsDTO<Integer>> searchTestCaseIdsByTQL(Integer startAt, Integer maxResults, String tql) {
        // The archived flag is fixed to false for every public test case search. startAt must not
        // be null, because it is unboxed to long.
        Boolean archived = false;
        return testCaseFacade.searchTestCaseIdsByTQL(tql, startAt.longValue(), (long)PublicServiceHelper.getLimit(maxResults), archived);
    }

    private ServiceResult<List<Integer>> handleNotEmptyException() {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addCustomMessage("Must provide a query parameter. E.g. /testplan/search?query=projectKey = \"TM4J\"");
        return new ServiceResult<>(validationResult);
    }

    private ServiceResult<List<Integer>> handleUnrecognizedFieldException(UnrecognizedFieldException e) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addCustomMessage("Unrecognized field: " + e.getFieldName());
        return new ServiceResult<>(validationResult);
    }

    private ServiceResult<List<Integer>> handleQueryParseError(InvalidQueryException e) {
        ValidationResult validationResult = new ValidationResult();
        // A list of nested exceptions replaces the top-level message: each
        // QueryValueNotFoundException adds its own message, so two values that are not found give
        // two messages and no summary.
        if (!e.hasNestedExceptions()) {
            validationResult.addCustomMessage(e.getMessage());
        } else {
            for (QueryValueNotFoundException queryValueNotFoundException : e.getNestedExceptions()) {
                validationResult.addCustomMessage(queryValueNotFoundException.getMessage());
            }
        }

        return new ServiceResult<>(validationResult);
    }

    private void validateKQL(String kql, KQLType type) {
        // UtilValidate.isEmpty treats null and "" alike, so both raise NotEmptyException, which
        // the search methods turn into the "Must provide a query parameter" message.
        if (UtilValidate.isEmpty(kql)) {
            throw new NotEmptyException();
        }

        KqlQuery<SteroidedQuery> kqlQuery = kqlQueryFactory.create(kql, type);
        // The parsed query is discarded; parsing here only checks the text, and translation starts
        // again from the raw KQL string.
        kqlQuery.parse();
    }
}

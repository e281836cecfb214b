/*
 * Loads test script results for a set of test result ids and groups them by the test result they
 * belong to. It also gathers every script result id from report test results that already carry
 * their script results. The query maps columns onto TestScriptResultReportDTO beans by property
 * name, including a nested StatusReportDTO, through the injected DatabaseAccessor. The two methods
 * share no state and can be called in any order.
 */
package com.briledex.testmanager.service.reports.dao;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TestScriptResultReportDTO;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.types.Projections;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.*;
import static java.util.Objects.requireNonNull;

@Component
@Transactional
public class TestScriptResultsReportDAO {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestScriptResultsReportDAO(DatabaseAccessor databaseAccessor) {
        // Rejecting a null accessor here makes a wiring error fail when the bean is built, not on
        // the first query.
        this.databaseAccessor = requireNonNull(databaseAccessor);
    }

    /**
     * Returns a map keyed by test result id whose values hold that result's script results. Ids
     * with no matching script rows get no key at all rather than an empty list, so callers should
     * use getOrDefault or check for null.
     */
    public Map<Number, List<TestScriptResultReportDTO>> getAllGroupedByTestResultIds(List<Number> testResultIds) {
        // The inner join on status drops any script result without a matching status row, and the
        // nested bean fills the status property from the status columns. Each alias must match a
        // setter name on the DTO, or that column is not set.
        List<TestScriptResultReportDTO> testScriptResultReportDTOS = databaseAccessor
                .run(databaseConnection -> databaseConnection
                        .select(
                                Projections.bean(
                                        TestScriptResultReportDTO.class,
                                        TEST_SCRIPT_RESULT.id().as("id"),
                                        TEST_SCRIPT_RESULT.sourceScriptType().as("sourceScriptType"),
                                        TEST_SCRIPT_RESULT.index().as("index"),
                                        TEST_SCRIPT_RESULT.parameterSetId().as("parameterSetId"),
                                        TEST_SCRIPT_RESULT.testResultId().as("testResultId"),
                                        TEST_SCRIPT_RESULT.description().as("description"),
                                        TEST_SCRIPT_RESULT.testData().as("testData"),
                                        TEST_SCRIPT_RESULT.expectedResult().as("expectedResult"),
                                        TEST_SCRIPT_RESULT.actualResult().as("actualResult"),
                                        Projections.bean(
                                                StatusReportDTO.class,
                                                TEST_SCRIPT_RESULT_STATUS.name().as("name"),
                                                TEST_SCRIPT_RESULT_STATUS.color().as("color"),
                                                TEST_SCRIPT_RESULT_STATUS.i18nKey().as("i18nKey")
                                        ).as("status")
                                )
                        )
                        .from(TEST_SCRIPT_RESULT)
                        .where(TEST_SCRIPT_RESULT.testResultId().in(testResultIds))
                        .innerJoin(TEST_SCRIPT_RESULT.testResult(), TEST_RESULT)
                        .innerJoin(TEST_SCRIPT_RESULT.status(), TEST_SCRIPT_RESULT_STATUS)
                        .fetch()
                );

        // Grouping uses the testResultId projected from each row, so ids 5 and 7 whose rows are
        // {5, 5, 7} give 5 -> two DTOs and 7 -> one DTO.
        return testScriptResultReportDTOS
                .stream()
                .collect(Collectors.groupingBy(TestScriptResultReportDTO::getTestResultId));
    }

    /**
     * Retrieves all {@link TestScriptResultReportDTO#id}s from a list of test results
     * @param results {@link TestResultReportDTO} list
     * @return All {@link TestScriptResultReportDTO#id}s found
     */
    public List<Number> getAllTestScriptResultIdsFromTestResults(List<TestResultReportDTO> results) {
        // Results whose script list is null are skipped rather than failing, duplicates are kept,
        // and ids come out in the order of the input results and then their scripts.
        return results
                .stream()
                .filter(r -> r.getTestScriptResults() != null)
                .map(TestResultReportDTO::getTestScriptResults)
                .flatMap(Collection::stream)
                .map(TestScriptResultReportDTO::getId)
                .collect(Collectors.toList());
    }

}

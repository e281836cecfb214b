/*
 * Loads test script results for given test results and regroups them in memory by owning test
 * result, and separately collects script result ids back out of already assembled test result
 * DTOs. The two methods do not depend on each other; only the query method uses the accessor
 * supplied at construction.
 */
package com.zaldaria.tm4j.reports.dao;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TestScriptResultReportDTO;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_SCRIPT_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_SCRIPT_RESULT_STATUS;
import static com.querydsl.core.types.Projections.bean;

public abstract class TestScriptResultsReportDAO {

    private final TQLDatabaseAccessor tqlDatabaseAccessor;

    public TestScriptResultsReportDAO(TQLDatabaseAccessor databaseAccessor) {
        // A null accessor fails here with a NullPointerException instead of at the first query.
        this.tqlDatabaseAccessor = Objects.requireNonNull(databaseAccessor);
    }

    /**
     * Retrieve all {@link TestScriptResultReportDTO} grouped by test item's ID.
     *
     * @param testResultIds The list of test results(TEST_ITEM) IDs to retrieve test script result.
     * @return A {@link Map} having the test item's ID as the key, and the list of test script results as the data
     */
    public Map<Number, List<TestScriptResultReportDTO>> getAllGroupedByTestResultIds(List<Number> testResultIds) {
        // Each row becomes a script result DTO with a nested status DTO; the inner joins drop rows
        // whose test result or status row is absent.
        List<TestScriptResultReportDTO> testScriptResultReportDTOS = tqlDatabaseAccessor.run(connection -> connection
                .select(bean(TestScriptResultReportDTO.class,
                        TEST_SCRIPT_RESULT.id().as("id"),
                        TEST_SCRIPT_RESULT.sourceScriptType().as("sourceScriptType"),
                        TEST_SCRIPT_RESULT.index().as("index"),
                        TEST_SCRIPT_RESULT.parameterSetId().as("parameterSetId"),
                        TEST_SCRIPT_RESULT.testResultId().as("testResultId"),
                        TEST_SCRIPT_RESULT.description().as("description"),
                        TEST_SCRIPT_RESULT.testData().as("testData"),
                        TEST_SCRIPT_RESULT.expectedResult().as("expectedResult"),
                        TEST_SCRIPT_RESULT.actualResult().as("actualResult"),
                        bean(StatusReportDTO.class,
                                TEST_SCRIPT_RESULT_STATUS.name().as("name"),
                                TEST_SCRIPT_RESULT_STATUS.color().as("color"),
                                TEST_SCRIPT_RESULT_STATUS.i18nKey().as("i18nKey")
                        ).as("status")
                ))
                .from(TEST_SCRIPT_RESULT)
                .where(TEST_SCRIPT_RESULT.testResultId().in(testResultIds))
                .innerJoin(TEST_SCRIPT_RESULT.testResult(), TEST_RESULT)
                .innerJoin(TEST_SCRIPT_RESULT.status(), TEST_SCRIPT_RESULT_STATUS)
                .fetch());

        // Grouping follows testResultId, which the filter restricts to the requested ids; a
        // requested id with no script results gets no map key at all, not an empty list.
        return testScriptResultReportDTOS.stream()
                .collect(Collectors.groupingBy(TestScriptResultReportDTO::getTestResultId));
    }

    /**
     * Flattens the script results of every result DTO into one id list, skipping DTOs whose list
     * is null; order follows the input and duplicates are kept, so results holding [a, b] and null
     * yield [a.id, b.id].
     */
    public List<Number> getAllTestScriptResultIdsFromTestResults(List<TestResultReportDTO> results) {
        return results.stream()
                .filter(r -> r.getTestScriptResults() != null)
                .map(TestResultReportDTO::getTestScriptResults)
                .flatMap(Collection::stream)
                .map(TestScriptResultReportDTO::getId)
                .collect(Collectors.toList());
    }

}

/*
 * Builds a history matrix of every test result matching a caller-supplied TQL filter, split into
 * entries per test case and environment with each entry's results newest first. build projects
 * joined rows into nested TestResultReportDTOs and, unlike the other matrices, adds no test run or
 * last-result condition, so earlier results and results outside a test run are included. It sorts
 * by test case key and execution date, passes every row's user to the dependencies resolver, then
 * drops rows lacking an execution date while grouping.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultMatrixByTestRunDTO;
import com.zaldaria.tm4j.reports.dto.TestResultReportDTO;
import com.zaldaria.tm4j.reports.dto.TestRunReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.briledex.testmanager.service.reports.utils.JiraDependenciesResolver;
import com.briledex.testmanager.utils.DTOConverter;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsMatrixOverTime {
    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsMatrixOverTime(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * This report needs to:
     * <ul>
     * <li>At a test case level, order the results by the execution date.</li>
     * </ul>
     *
     * @param tql the TQL query to filter results
     * @return list of test results grouped by test case
     */
    public List<TestResultMatrixByTestRunDTO> build(String tql) {
        // Alias strings name the DTO properties Querydsl sets, so each must match a property on
        // its bean, or that property stays unset.
        final QBean<TestResultReportDTO> testResultDTO = Projections.bean(
                TestResultReportDTO.class,
                TQLTables.TEST_RESULT.executionDate().as("date"),
                Projections.bean(UserReportDTO.class, TQLTables.TEST_RESULT.userKey().as("key")).as("user"),
                Projections.bean(StatusReportDTO.class, TQLTables.TEST_RESULT_STATUS.name().as("name"),
                        TQLTables.TEST_RESULT_STATUS.color().as("color"),
                        TQLTables.TEST_RESULT_STATUS.i18nKey().as("i18nKey")).as("status"),
                Projections.bean(TestCaseReportDTO.class, TQLTables.TEST_CASE.key().as("key"),
                        TQLTables.TEST_CASE.name().as("name")).as("testCase"),
                Projections.bean(TestRunReportDTO.class, TQLTables.TEST_RUN.key().as("key"),
                        TQLTables.TEST_RUN.name().as("name"),
                        TQLTables.TEST_RUN.plannedStartDate().as("plannedStartDateValue")).as("testRun"),
                Projections.bean(EnvironmentReportDTO.class,
                        TQLTables.ENVIRONMENT.name().as("name")).as("environment"));

        // order by execution date descending i.e. the most recently executed first
        List<TestResultReportDTO> testResults = this.tqlQueryRunner.select(testResultDTO)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .orderBy(TQLTables.TEST_CASE.key().asc(),
                        TQLTables.TEST_RESULT.executionDate().desc())
                .execute();

        // The resolver receives users for all rows, including those that grouping later discards
        // for a missing execution date.
        jiraDependenciesResolver.addUserNames(testResults.stream()
                .map(TestResultReportDTO::getUser)
                .collect(Collectors.toList()));

        return groupByTestCase(testResults);
    }

    /**
     * Rows with no execution date are skipped; because environment is not a sort key, entries of
     * one test case appear in order of each environment's newest result, so rows on day 9 in B,
     * day 7 in A and day 4 in B give entry B holding days 9 then 4, followed by entry A.
     */
    private List<TestResultMatrixByTestRunDTO> groupByTestCase(List<TestResultReportDTO> testResults) {
        List<TestResultMatrixByTestRunDTO> matrix = new ArrayList<>();
        testResults.stream()
                .filter(testResult -> Objects.nonNull(testResult.getExecutionDate()))
                .forEach(testResult -> {
                    TestResultMatrixByTestRunDTO testResultMatrixByTestRunDTO = addOrGetMatrixEntry(matrix, testResult);
                    testResultMatrixByTestRunDTO.addTestRun(DTOConverter.testResultReportToLastTestRunStatusReport(testResult));
                });
        return matrix;
    }

    private TestResultMatrixByTestRunDTO addOrGetMatrixEntry(List<TestResultMatrixByTestRunDTO> matrix, TestResultReportDTO testResult) {
        // The probe pairs test case with environment and is matched through the DTO's equals after
        // a linear scan of all entries so far; a match returns the stored entry, otherwise the
        // probe is appended and returned.
        TestResultMatrixByTestRunDTO matrixEntry = new TestResultMatrixByTestRunDTO(testResult.getTestCase(), testResult.getEnvironment());
        Optional<TestResultMatrixByTestRunDTO> entry = matrix.stream()
                .filter(e -> e.equals(matrixEntry))
                .findFirst();

        if (entry.isPresent()) {
            return entry.get();
        }

        matrix.add(matrixEntry);
        return matrixEntry;
    }
}

/*
 * Builds a report matrix with one entry per test case and environment pair, each listing that
 * pair's latest result in every test run, narrowed by a caller-supplied TQL filter. build projects
 * joined test result rows into nested TestResultReportDTOs, keeps only results that belong to a
 * test run and are flagged as last, and sorts them so each pair's rows arrive together in planned
 * start order. It then passes every row's user to the dependencies resolver and folds the rows
 * into matrix entries, one test run item per row.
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
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultsMatrixByTestRun {
    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsMatrixByTestRun(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * This report needs to:
     * <ul>
     * <li>At an environment level, order test runs by planned start date, the latest one last.</li>
     * </ul>
     *
     * @param tql the TQL query to filter results
     * @return list of last test results for each environment within a test case
     */
    public List<TestResultMatrixByTestRunDTO> build(String tql) {
        // The alias strings name the DTO properties Querydsl sets, so each must match its bean;
        // unlike the environment matrix, the query below adds no environment condition, so results
        // without an environment are kept.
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

        // want last test results for each test case environments in test run order
        List<TestResultReportDTO> testResults = this.tqlQueryRunner.select(testResultDTO)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .addCondition(TQLTables.TEST_RESULT.testRunId().isNotNull())
                .addCondition(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .orderBy(TQLTables.TEST_CASE.key().asc(),
                        TQLTables.ENVIRONMENT.name().asc(),
                        TQLTables.TEST_RUN.plannedStartDate().asc(),
                        TQLTables.TEST_RESULT.id().desc())
                .execute();

        // Rows arrive sorted by test case key, environment name, planned start date ascending and
        // result id descending; the last key settles ties, so two runs planned for the same day
        // whose results have ids 40 and 41 yield 41 first.
        jiraDependenciesResolver.addUserNames(testResults.stream()
                .map(TestResultReportDTO::getUser)
                .collect(Collectors.toList()));

        return groupByTestCaseAndEnvironment(testResults);
    }

    /**
     * Entries appear in first-seen order and each receives its test runs in row order, so within a
     * pair the earliest planned run comes first and the latest last.
     */
    private List<TestResultMatrixByTestRunDTO> groupByTestCaseAndEnvironment(List<TestResultReportDTO> testResults) {
        List<TestResultMatrixByTestRunDTO> matrix = new ArrayList<>();
        testResults.forEach(testResult -> {
            TestResultMatrixByTestRunDTO testResultMatrixByTestRunDTO = addOrGetMatrixEntry(matrix, testResult);
            testResultMatrixByTestRunDTO.addTestRun(DTOConverter.testResultReportToLastTestRunStatusReport(testResult));
        });
        return matrix;
    }

    private TestResultMatrixByTestRunDTO addOrGetMatrixEntry(List<TestResultMatrixByTestRunDTO> matrix, TestResultReportDTO testResult) {
        // The probe pairs the row's test case with its environment and is matched through the
        // DTO's equals, reusing a stored entry when one matches and otherwise appending the probe;
        // each lookup scans all entries built so far.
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

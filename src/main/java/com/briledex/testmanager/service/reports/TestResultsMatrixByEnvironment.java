/*
 * Builds a report matrix showing, for each test case, the latest result recorded on each
 * environment, narrowed by a caller-supplied TQL filter. build projects each joined test result
 * row into a nested TestResultReportDTO, runs the query with fixed extra conditions and a sort,
 * passes every row's user to the dependencies resolver, then folds the sorted rows into one matrix
 * entry per test case. The two injected collaborators are set once in the constructor and are the
 * only shared state; each build call keeps its rows and matrix local.
 */
package com.briledex.testmanager.service.reports;

import com.zaldaria.tm4j.reports.dto.EnvironmentReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCaseReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultMatrixByEnvironmentDTO;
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
public class TestResultsMatrixByEnvironment {
    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    @Autowired
    public TestResultsMatrixByEnvironment(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    /**
     * This report needs to:
     * <ul>
     * <li>List the last test result of each test case within a test run, regardless of its status.</li>
     * <li>Only include results that have an environment.</li>
     * </ul>
     *
     * @param tql the TQL query to filter results
     * @return list of test results grouped by test case and environment
     */
    public List<TestResultMatrixByEnvironmentDTO> build(String tql) {
        // Querydsl fills each bean through the alias names, so every as(...) string must match a
        // property of its target DTO, and a renamed alias leaves that property unset; the nested
        // beans give each row its user, status, test case, test run and environment sub-objects.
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

        // only want test cases within a test run
        // only want test cases with an environment defined
        // order by test case and environment, keeping only the last results
        List<TestResultReportDTO> testResults = this.tqlQueryRunner.select(testResultDTO)
                .from(TQLTables.TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .addCondition(TQLTables.TEST_RESULT.testRunId().isNotNull())
                .addCondition(TQLTables.ENVIRONMENT.name().isNotNull())
                .addCondition(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .orderBy(TQLTables.TEST_CASE.key().asc(),
                        TQLTables.ENVIRONMENT.name().asc())
                .execute();

        // Rows come back sorted by test case key, then environment name; every row's user is
        // passed to the resolver in that order without removing repeats, so a tester with three
        // results appears three times.
        jiraDependenciesResolver.addUserNames(testResults.stream()
                .map(TestResultReportDTO::getUser)
                .collect(Collectors.toList()));

        return groupByTestCaseAndEnvironment(testResults);
    }

    /**
     * Visits rows in query order and keeps entries in first-seen order, so the matrix lists test
     * cases by ascending key and each entry receives its environments by ascending name; an empty
     * row list yields an empty matrix.
     */
    private List<TestResultMatrixByEnvironmentDTO> groupByTestCaseAndEnvironment(List<TestResultReportDTO> testResults) {
        List<TestResultMatrixByEnvironmentDTO> matrix = new ArrayList<>();
        testResults.forEach(testResult -> {
            TestResultMatrixByEnvironmentDTO testResultMatrixByEnvironmentDTO = addOrGetMatrixEntry(matrix, testResult);
            // No sort key follows environment name, so rows sharing a test case and environment,
            // such as last results from two different test runs, reach addEnvironment in whatever
            // order the database returns them.
            testResultMatrixByEnvironmentDTO.addEnvironment(DTOConverter.testResultReportToLastEnvironmentResultStatusReportDTO(testResult));
        });
        return matrix;
    }

    private TestResultMatrixByEnvironmentDTO addOrGetMatrixEntry(List<TestResultMatrixByEnvironmentDTO> matrix, TestResultReportDTO testResult) {
        // The probe is built from the row's test case alone and matched through the DTO's equals;
        // when a stored entry matches, the probe is discarded and that entry returned, otherwise
        // the probe itself is appended.
        TestResultMatrixByEnvironmentDTO matrixEntry = new TestResultMatrixByEnvironmentDTO(testResult.getTestCase());
        // Linear scan over the entries built so far, so grouping n rows into m entries costs up to
        // n times m comparisons.
        Optional<TestResultMatrixByEnvironmentDTO> entry = matrix.stream()
                .filter(e -> e.equals(matrixEntry))
                .findFirst();

        if (entry.isPresent()) {
            return entry.get();
        }

        matrix.add(matrixEntry);
        return matrixEntry;
    }
}

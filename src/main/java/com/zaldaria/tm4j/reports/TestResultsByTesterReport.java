/*
 * Counts test results per tester and result status with one grouped TQL query, then folds the rows
 * into one report entry per user. build groups by the result's user key, groupResultsByUser
 * buckets the rows by their user bean, and the entries' user objects are then passed to the Jira
 * resolver. The query runner, resolver and where-clause factory are set in the constructor and
 * reused on every call.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByTesterAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByTesterReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

/**
 * Build reports for the TestResults entities grouping them by user and test result status.
 *
 */
public abstract class TestResultsByTesterReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    /**
     * Supplies a new TQLWhereClauseFactoryForTestResult; the three-argument constructor takes one
     * from the caller instead.
     */
    public TestResultsByTesterReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this(tqlQueryRunner, jiraDependenciesResolver, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByTesterReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByTesterReportDTO> build(String tql) {

        // The user bean is filled only with the result's user key; the status columns and the
        // count of status names fill the rest of each row.
        QBean<TestResultByTesterAndStatusReportDTO> projection = Projections.bean(TestResultByTesterAndStatusReportDTO.class,
                Projections.bean(UserReportDTO.class, TEST_RESULT.userKey().as("key")).as("user"),
                Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                ).as("status"),
                TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // One row per distinct user key and status; for example, a user with four passed results
        // and one blocked result yields (user, passed, 4) and (user, blocked, 1).
        List<TestResultByTesterAndStatusReportDTO> resultsByUserAndStatus = tqlQueryRunner
                .select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResult())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(TEST_RESULT.userKey(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        // The example's two rows become one entry for that user.
        List<TestResultsByTesterReportDTO> results = groupResultsByUser(resultsByUserAndStatus);

        // Runs after grouping, so each user is passed once; the list holds the objects the entries
        // return from getUser, so whatever the resolver sets on them shows in the returned list.
        jiraDependenciesResolver.decorateUsers(results.stream().map(r -> r.getUser()).collect(Collectors.toList()));

        return results;
    }

    private List<TestResultsByTesterReportDTO> groupResultsByUser(List<TestResultByTesterAndStatusReportDTO> resultsByUserAndStatus) {
        // Groups on UserReportDTO, whose equality is its key.
        Map<UserReportDTO, List<TestResultByTesterAndStatusReportDTO>> grouped = resultsByUserAndStatus.stream()
                .collect(Collectors.groupingBy(r -> r.getUser()));

        // Only the user key is handed to createForUser, not the grouped bean; output order follows
        // the map's key iteration.
        return grouped.keySet()
                .stream()
                .map(user -> TestResultsByTesterReportDTO.createForUser(user.getKey(), grouped.get(user)))
                .collect(Collectors.toList());
    }
}

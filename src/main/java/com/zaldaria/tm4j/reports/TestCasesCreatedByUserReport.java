/*
 * Reports test cases per creator, with a count for each status. One query returns a row per status
 * and creator, each holding a count, a nested status bean and a user bean that carries only the
 * creator key. groupByUser gathers these rows into one report DTO per user. The resolver then
 * decorates each user separately. Only latest, non-archived test case versions are counted.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByUserDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByUserReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class TestCasesCreatedByUserReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;

    public TestCasesCreatedByUserReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
    }

    public List<TestCasesCreatedByUserReportDTO> build(String tql) {
        // Aliases must match the bean property names. The user bean gets only key here; any
        // further user fields can only come from decorateUsers.
        QBean<TestCasesCreatedByUserDTO> projection = Projections.bean(TestCasesCreatedByUserDTO.class,
                Projections.bean(StatusReportDTO.class,
                        TQLTables.TEST_CASE_STATUS.name().as("name"),
                        TQLTables.TEST_CASE_STATUS.color().as("color"),
                        TQLTables.TEST_CASE_STATUS.i18nKey().as("i18nKey"),
                        TQLTables.TEST_CASE_STATUS.index().as("index")
                ).as("status"),
                Projections.bean(UserReportDTO.class,
                        TQLTables.TEST_CASE.createdBy().as("key")
                ).as("user"),
                TQLTables.TEST_CASE_STATUS.name().count().as("quantity"));

        List<TestCasesCreatedByUserDTO> results = tqlQueryRunner
                .select(projection)
                    .from(TQLTables.TEST_CASE)
                    .join(new TQLJoinBuilderForTestCase())
                    .with(new TQLWhereClauseFactoryForTestCase())
                    .where(tql)
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
                .groupBy(TQLTables.TEST_CASE_STATUS.index(), TQLTables.TEST_CASE.createdBy(),
                        TQLTables.TEST_CASE_STATUS.name(),
                        TQLTables.TEST_CASE_STATUS.color(),
                        TQLTables.TEST_CASE_STATUS.i18nKey())
                .execute();

        List<TestCasesCreatedByUserReportDTO> testCasesCreatedByUserReportDTOS = groupByUser(results);
        // Decorates after grouping, so each user is resolved once, but this still means one
        // resolver call per user, each with a one-element list.
        testCasesCreatedByUserReportDTOS.forEach(result ->
                jiraDependenciesResolver.decorateUsers(Collections.singletonList(result.getUser())));
        return testCasesCreatedByUserReportDTOS;
    }

    private List<TestCasesCreatedByUserReportDTO> groupByUser(List<TestCasesCreatedByUserDTO> results) {
        // Rows merge under one user only if UserReportDTO's equals and hashCode treat equal keys
        // as equal. Because the map is a HashMap, the order of users in the result is unspecified.
        Map<UserReportDTO, List<TestCasesCreatedByUserDTO>> groupedByUser =
                results.stream().collect(Collectors.groupingBy(TestCasesCreatedByUserDTO::getUser));
        
        return groupedByUser.entrySet().stream().map(entry -> {
            TestCasesCreatedByUserReportDTO reportDTO = new TestCasesCreatedByUserReportDTO();
            // The test-case list keeps the query's row order for that user.
            List<TestCasesCreatedByUserDTO> testCases = entry.getValue();
            reportDTO.setUser(entry.getKey());
            reportDTO.setTestCases(testCases);
            return reportDTO;
        }).collect(Collectors.toList());
    }
}

/*
 * Counts latest, non-archived test cases per label name with one grouped TQL query joined to
 * labels, returning the query rows directly with no post-processing.
 */
package com.briledex.testmanager.service.reports;

import static com.querydsl.core.types.Projections.bean;

import com.zaldaria.tm4j.reports.dto.LabelReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesCreatedByLabelReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCaseWithLabel;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.atlassian.activeobjects.tx.Transactional;
import com.querydsl.core.types.QBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestCasesCreatedByLabelReport {

    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestCasesCreatedByLabelReport(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    public List<TestCasesCreatedByLabelReportDTO> build(String tql) {

        // Each result row holds one label name and its count of test case ids; grouping by name
        // alone merges labels with equal names into one row.
        QBean<TestCasesCreatedByLabelReportDTO> projection = bean(TestCasesCreatedByLabelReportDTO.class,
            bean(LabelReportDTO.class,
                TQLTables.LABEL.name().as("name")
            ).as("label"),
            TQLTables.TEST_CASE.id().count().as("quantity")
        );


        return tqlQueryRunner
            .select(projection)
            .from(TQLTables.TEST_CASE)
            .join(new TQLJoinBuilderForTestCaseWithLabel())
            .with(new TQLWhereClauseFactoryForTestCase())
            .where(tql)
            .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
            .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
            .groupBy(TQLTables.LABEL.name())
            .execute();
    }

}

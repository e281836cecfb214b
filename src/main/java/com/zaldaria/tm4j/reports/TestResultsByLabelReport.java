/*
 * Counts test results matching a TQL filter per label name and result status, then folds the rows
 * into one entry per label. It follows the same query-then-regroup path as the environment report,
 * but joins through labels and keys the regrouping on the label name string.
 */
package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.LabelReportDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultByLabelAndStatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestResultsByLabelReportDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResultWithLabel;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.LABEL;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT_STATUS;

public abstract class TestResultsByLabelReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory;

    public TestResultsByLabelReport(TQLQueryRunner tqlQueryRunner) {
        this(tqlQueryRunner, new TQLWhereClauseFactoryForTestResult());
    }

    public TestResultsByLabelReport(TQLQueryRunner tqlQueryRunner, TQLWhereClauseFactoryForTestResult tqlWhereClauseFactory) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.tqlWhereClauseFactory = tqlWhereClauseFactory;
    }

    public List<TestResultsByLabelReportDTO> build(String tql) {
        // quantity counts the non-null status names in each label and status group.
        QBean<TestResultByLabelAndStatusReportDTO> projection = Projections.bean(TestResultByLabelAndStatusReportDTO.class
                , Projections.bean(LabelReportDTO.class,
                        LABEL.name().as("name")
                ).as("label")
                , Projections.bean(StatusReportDTO.class,
                        TEST_RESULT_STATUS.name().as("name"),
                        TEST_RESULT_STATUS.color().as("color"),
                        TEST_RESULT_STATUS.i18nKey().as("i18nKey")
                ).as("status")
                , TEST_RESULT_STATUS.name().count().as("quantity")
        );

        // All non-aggregated columns are in the groupBy, so each row is one label and status with
        // its count.
        List<TestResultByLabelAndStatusReportDTO> results = tqlQueryRunner.select(projection)
                .from(TEST_RESULT)
                .join(new TQLJoinBuilderForTestResultWithLabel())
                .with(tqlWhereClauseFactory)
                .where(tql)
                .groupBy(LABEL.name(), TEST_RESULT_STATUS.name(), TEST_RESULT_STATUS.color(), TEST_RESULT_STATUS.i18nKey())
                .execute();

        return groupResultsByLabel(results);
    }

    /**
     * Rows (smoke, Pass, 4), (smoke, Fail, 1) and (regression, Pass, 2) become two entries: smoke
     * with two status rows and regression with one. groupingBy rejects a null key, so every row
     * must carry a label name, and the output order follows the map's key set and is not fixed.
     */
    private List<TestResultsByLabelReportDTO> groupResultsByLabel(List<TestResultByLabelAndStatusReportDTO> results) {
        Map<String, List<TestResultByLabelAndStatusReportDTO>> grouped = results.stream().collect(Collectors.groupingBy(r -> r.getLabel().getName()));
        return grouped.keySet().stream()
                .map(label -> TestResultsByLabelReportDTO.createForLabel(label, grouped.get(label)))
                .collect(Collectors.toList());
    }
}

package com.zaldaria.tm4j.reports;

import com.zaldaria.tm4j.reports.dto.ComponentReportDTO;
import com.zaldaria.tm4j.reports.dto.PriorityDTO;
import com.zaldaria.tm4j.reports.dto.StatusReportDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesSummaryDTO;
import com.zaldaria.tm4j.reports.dto.TestCasesSummaryReportDTO;
import com.zaldaria.tm4j.reports.dto.UserReportDTO;
import com.zaldaria.tm4j.reports.jira.JiraDependenciesResolver;
import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestCase;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds one page of the latest, non-archived test cases that match a TQL string. It also returns
 * the total match count, and labels, user names and component names are filled in on every row.
 */
public abstract class TestCasesSummaryReport {

    private final TQLQueryRunner tqlQueryRunner;
    private final JiraDependenciesResolver jiraDependenciesResolver;
    private TQLDatabaseAccessor tqlDatabaseAccessor;


    public TestCasesSummaryReport(TQLQueryRunner tqlQueryRunner, JiraDependenciesResolver jiraDependenciesResolver, TQLDatabaseAccessor tqlDatabaseAccessor) {
        this.tqlQueryRunner = tqlQueryRunner;
        this.jiraDependenciesResolver = jiraDependenciesResolver;
        this.tqlDatabaseAccessor = tqlDatabaseAccessor;
    }

    /**
     * Filter the results of entity test case based on the tql given.
     *
     * @param tql        associated to the filter chosen.
     * @param maxResults is the maximum number of results to be returned
     * @param startAt    is the index of the first result to be returned
     * @return TestCasesSummaryReportDTO object containing the filtered results
     */
    public TestCasesSummaryReportDTO build(String tql, Integer maxResults, Integer startAt) {
        //Build the query using querydsl in a bean type
        QBean<TestCasesSummaryDTO> projection = Projections.bean(TestCasesSummaryDTO.class,
                TQLTables.TEST_CASE.id().as("id"),
                TQLTables.TEST_CASE.key().as("key"),
                TQLTables.TEST_CASE.name().as("name"),
                Projections.bean(StatusReportDTO.class,
                        TQLTables.TEST_CASE_STATUS.name().as("statusName"),
                        TQLTables.TEST_CASE_STATUS.i18nKey().as("statusI18nKey"),
                        TQLTables.TEST_CASE_STATUS.color().as("color")
                ).as("status"),
                Projections.bean(PriorityDTO.class,
                        TQLTables.TEST_CASE.priorityId().as("priorityId"),
                        TQLTables.TEST_CASE_PRIORITY.name().as("priorityName"),
                        TQLTables.TEST_CASE_PRIORITY.i18nKey().as("i18nKey")
                ).as("priority"),
                Projections.bean(ComponentReportDTO.class,
                        TQLTables.TEST_CASE.componentId().as("componentId")
                ).as("component"),
                TQLTables.TEST_CASE.createdBy().as("createdByKey"),
                TQLTables.TEST_CASE.owner().as("ownerKey"),
                TQLTables.TEST_CASE.estimated().as("estimated"));
        //Select the columns and the join required to run the query
        List<TestCasesSummaryDTO> results = tqlQueryRunner.select(projection)
                .from(TQLTables.TEST_CASE)
                .join(new TQLJoinBuilderForTestCase())
                //Add where clause
                .with(new TQLWhereClauseFactoryForTestCase())
                .where(tql)
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
                //does not include archived items from result
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
                .offset(startAt)
                .limit(maxResults)
                .orderBy(TQLTables.TEST_CASE.id().desc())
                //Execute the query and store the result in a List of TestCasesSummaryDTO
                .execute();
        //Create a query to get the Quantity of TestCases using count
        List<Tuple> totalCountResult = tqlQueryRunner.select(TQLTables.TEST_CASE.id().count())
                .from(TQLTables.TEST_CASE)
                .join(new TQLJoinBuilderForTestCase())
                .with(new TQLWhereClauseFactoryForTestCase())
                .where(tql)
                .addCondition(TQLTables.TEST_CASE.latestVersion().isTrue())
                //does not include archived items in count
                .addCondition(TQLTables.TEST_CASE.archived().isFalse().or(TQLTables.TEST_CASE.archived().isNull()))
                .execute();
        // The count query uses the same joins and conditions as the page query, but with no
        // offset, limit or ordering. So the total covers every match and can exceed the page size.
        // A count with no grouping always returns exactly one row. Going through toString accepts
        // whatever Number type the count comes back as.
        Long totalCount = Long.valueOf(totalCountResult.get(0).get(TQLTables.TEST_CASE.id().count()).toString());
        //Get the ids of the TestCases in result
        List<Integer> listOfIds = results.stream().map(TestCasesSummaryDTO::getId).collect(Collectors.toList());
        //Query the DB to obtain the labels related to each TestCase usign the result ids
        Map<Integer, List<Tuple>> labelsForTestCase = getLabelsForTestCase(listOfIds);
        //Add the label found in DB to the results list
        List<ComponentReportDTO> cmpList = new ArrayList<>();
        List<UserReportDTO> usrList = new ArrayList<>();
        // Components and users are only collected here. They are decorated in one batch each after
        // the loop, rather than once per row.
        results.forEach(result -> {
            cmpList.add(result.getComponent());
            //Collect the Jira users to resolve their full names
            result.getCreatedBy().setKey(result.getCreatedByKey());
            usrList.add(result.getCreatedBy());
            result.getOwner().setKey(result.getOwnerKey());
            usrList.add(result.getOwner());
            // Test cases with no labels have no entry in the map, so null here means no labels
            // rather than an error.
            List<Tuple> labels = labelsForTestCase.get(result.getId());
            if (labels != null) { //Add label name associated to this TestCase
                labels.forEach(tuple -> {
                    String label = tuple.get(TQLTables.LABEL.name());
                    result.addLabel(label);
                });
            }
        });
        //add the full name of the users createdBy/ownerKey
        jiraDependenciesResolver.decorateUsers(usrList);
        //Add component name
        jiraDependenciesResolver.decorateComponents(cmpList);
        //Generate the DTO with all the info necessary to represent the TestCases filtered
        TestCasesSummaryReportDTO report = new TestCasesSummaryReportDTO();
        // startAt and maxResults are echoed back exactly as passed in, including null.
        report.setResults(results);
        report.setStartAt(startAt);
        report.setMaxResults(maxResults);
        report.setTotal(totalCount);
        return report;
    }

    /**
     * Returns label rows grouped by test case id, covering only the ids on the current page. Ids
     * with no labels are absent from the map.
     */
    private Map<Integer, List<Tuple>> getLabelsForTestCase(List<Integer> testCaseIds) {
        List<Tuple> idToLabels = tqlDatabaseAccessor.run(query -> query.select(TQLTables.TEST_CASE_LABEL.testCaseId(), TQLTables.LABEL.name())
                .from(TQLTables.TEST_CASE_LABEL)
                .where(TQLTables.TEST_CASE_LABEL.testCaseId().in(testCaseIds))
                .join(TQLTables.TEST_CASE_LABEL.label(), TQLTables.LABEL)
                .fetch());
        // Keys are rebuilt as Integer so that lookups with TestCasesSummaryDTO.getId find them. A
        // key of a different numeric type would never match, and every label would be silently
        // dropped.
        return idToLabels.stream().collect(Collectors.groupingBy(tuple -> Integer.valueOf(tuple.get(TQLTables.TEST_CASE_LABEL.testCaseId()).toString())));
    }
}

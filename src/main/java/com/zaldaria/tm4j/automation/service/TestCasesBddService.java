/*
 * Looks up test cases that have a non-empty BDD script and returns each as a TestCaseDTO holding a
 * nested BDDScriptDTO, filled by the shared projection from createProjection. Both searches run
 * the same query on the TQL query runner. It joins test cases to their BDD scripts, keeps only
 * latest versions that are not archived, and orders by test case id ascending. One search narrows
 * the rows with a TQL string. The other narrows them by a list of ids, which it hands to
 * QueryUtils.findUsingPartitionFunction together with a query function that runs once per
 * partition of ids.
 */
package com.zaldaria.tm4j.automation.service;

import com.zaldaria.tm4j.automation.dto.BDDScriptDTO;
import com.zaldaria.tm4j.automation.dto.TestCaseDTO;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.tqlimpl.join.TQLJoinBuilderForBDDScript;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.QBean;

import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.BDDSCRIPT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_CASE;

@Component
public class TestCasesBddService {
    private final TQLQueryRunner tqlQueryRunner;

    @Autowired
    public TestCasesBddService(TQLQueryRunner tqlQueryRunner) {
        this.tqlQueryRunner = tqlQueryRunner;
    }

    /**
     * The TQL string is read through the test case where-clause factory, so its fields resolve in
     * test case terms. The three fixed conditions then exclude archived rows, older versions and
     * test cases whose script text is empty.
     */
    public List<TestCaseDTO> searchForTestCasesBdd(String tql) {
        TQLWhereClauseFactory tqlWhereClauseFactoryForTestCase = new TQLWhereClauseFactoryForTestCase();
        QBean<TestCaseDTO> projection = createProjection();

        List<TestCaseDTO> testCases = tqlQueryRunner
                .select(projection)
                .from(TEST_CASE)
                .join(new TQLJoinBuilderForBDDScript())
                    .with(tqlWhereClauseFactoryForTestCase)
                    .where(tql)
                    .addCondition(TEST_CASE.archived().isFalse().or(TEST_CASE.archived().isNull()))
                    .addCondition(TEST_CASE.latestVersion().isTrue())
                    .addCondition(BDDSCRIPT.text().isNotEmpty())
                    .defaultOrderBy(TEST_CASE.id().asc())
                .execute();

        return testCases;
    }

    /**
     * The query is wrapped in a function of one partition of ids, so QueryUtils can run it on
     * slices of the list rather than on one IN clause holding every id. Apart from the id filter
     * replacing the TQL filter, the conditions and ordering are the same as in
     * searchForTestCasesBdd.
     */
    public List<TestCaseDTO> searchForTestCasesBddByIds(List<Integer> testCaseIds) {
        TQLWhereClauseFactory tqlWhereClauseFactoryForTestCase = new TQLWhereClauseFactoryForTestCase();

        Function<List<?>, List<?>> findCustomFieldValuesFn = partition -> tqlQueryRunner
                .select(createProjection())
                .from(TEST_CASE)
                .join(new TQLJoinBuilderForBDDScript()).with(tqlWhereClauseFactoryForTestCase)
                .addCondition(TEST_CASE.id().in(partition))
                .addCondition(TEST_CASE.archived().isFalse().or(TEST_CASE.archived().isNull()))
                .addCondition(TEST_CASE.latestVersion().isTrue())
                .addCondition(BDDSCRIPT.text().isNotEmpty())
                .defaultOrderBy(TEST_CASE.id().asc())
                .execute();

        // The unchecked cast relies on each partition query returning TestCaseDTO rows built by
        // createProjection.
        return (List<TestCaseDTO>) QueryUtils.findUsingPartitionFunction(findCustomFieldValuesFn, testCaseIds);
    }

    /**
     * Builds a bean projection that sets id, name and key on TestCaseDTO by those property names.
     * It also fills a nested BDDScriptDTO from the script's id and text and sets it as the
     * bddScript property. A new projection is built on each call, and the id search builds one per
     * partition.
     */
    private QBean<TestCaseDTO> createProjection() {
        QBean<TestCaseDTO> projection = Projections.<TestCaseDTO>bean(
                                TestCaseDTO.class,
                                TEST_CASE.id().as("id"),
                                TEST_CASE.name().as("name"),
                                TEST_CASE.key().as("key"),
                                Projections.<BDDScriptDTO>bean(
                                        BDDScriptDTO.class,
                                        BDDSCRIPT.id().as("id"),
                                        BDDSCRIPT.text().as("text")
                                ).as("bddScript"));

        return projection;
    }
}

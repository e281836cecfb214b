/*
 * Loads a test run's items and their last results in two queries, then joins them in memory by
 * item id. The first query fills item DTOs with only id and index, sorted by index and then id.
 * The second reads every result of the run that is flagged as last, matching each column to a
 * LastTestResult property by its alias. The results are then keyed by item id, and each item gets
 * its match, or null when it has none. Both queries filter on the same testRunId, so items and
 * results always come from one run.
 */
package com.briledex.testmanager.service.testrunitem;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN_ITEM;
import static com.querydsl.core.types.Projections.bean;

/**
 * Reads a test run's items in index order, each with the result flagged as its last one.
 */
@Component
@Transactional
public class TestRunItemsWithLastTestResultDAO {

    /**
     * Runs each query on a connection that the accessor supplies; this class keeps no other state.
     */
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public TestRunItemsWithLastTestResultDAO(final DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * An item without a last result keeps a null lastTestResult. An unknown run gives an empty
     * list.
     */
    public List<TestRunItemWithLastTestResultDTO> getAllByTestRunId(final int testRunId) {
        // Sorting on id after index keeps items that share an index in a fixed order. For example,
        // two items with index 0 and ids 7 and 3 come back as 3, then 7.
        List<TestRunItemWithLastTestResultDTO> testRunItems = databaseAccessor.run(connection -> connection
                .select(bean(TestRunItemWithLastTestResultDTO.class,
                        TEST_RUN_ITEM.id().as("id"),
                        TEST_RUN_ITEM.index().as("index")))
                .from(TEST_RUN_ITEM)
                .where(TEST_RUN_ITEM.testRunId().eq(testRunId))
                .orderBy(TEST_RUN_ITEM.index().asc(), TEST_RUN_ITEM.id().asc())
                .fetch());

        // Each alias must match a LastTestResult property; the item id only serves to pair the
        // result with its item below.
        List<TestRunItemWithLastTestResultDTO.LastTestResult> lastTestResults = databaseAccessor.run(connection -> connection
                .select(bean(TestRunItemWithLastTestResultDTO.LastTestResult.class,
                        TEST_RESULT.id().as("id"),
                        TEST_RESULT.testRunItemId().as("testRunItemId"),
                        TEST_RESULT.testCaseId().as("testCaseId"),
                        TEST_RESULT.environmentId().as("environmentId"),
                        TEST_RESULT.iterationId().as("sprintId"),
                        TEST_RESULT.statusId().as("testResultStatusId"),
                        TEST_RESULT.jiraVersionId().as("jiraVersionId"),
                        TEST_RESULT.assignedTo().as("assignedTo"),
                        TEST_RESULT.userKey().as("userKey"),
                        TEST_RESULT.plannedStartDate().as("plannedStartDate"),
                        TEST_RESULT.plannedEndDate().as("plannedEndDate"),
                        TEST_RESULT.actualStartDate().as("actualStartDate"),
                        TEST_RESULT.executionDate().as("executionDate"),
                        TEST_RESULT.estimatedTime().as("estimatedTime")))
                .from(TEST_RESULT)
                .where(TEST_RESULT.testRunId().eq(testRunId))
                .where(TEST_RESULT.lastTestResult().isTrue())
                .fetch());

        // Results with a null item id cannot pair with any item, so they are dropped here. If two
        // results for one item are both flagged as last, the merge keeps the first one fetched
        // instead of throwing on the duplicate key. The second query has no ORDER BY, so which one
        // is kept depends on the database.
        Map<Integer, TestRunItemWithLastTestResultDTO.LastTestResult> lastTestResultsByItemId = lastTestResults.stream()
                .filter(lastTestResult -> lastTestResult.getTestRunItemId() != null)
                .collect(Collectors.toMap(TestRunItemWithLastTestResultDTO.LastTestResult::getTestRunItemId,
                        Function.identity(), (first, second) -> first));
        // An item whose id has no entry in the map gets null from get(), which leaves
        // lastTestResult null. The list from the first query is filled in place and returned.
        testRunItems.forEach(testRunItem -> testRunItem.setLastTestResult(lastTestResultsByItemId.get(testRunItem.getId())));
        return testRunItems;
    }
}

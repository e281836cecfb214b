/*
 * Copies test runs inside one new database transaction. Each source run gets a new run row plus
 * copies of its custom field values, trace links, the selected run items, their latest test
 * results, and each result's script results with their custom fields and step attachments. The
 * public entry point walks the source ids in order, and each step hands the next the new ids it
 * created, so run items must exist before results and results before script results. Copied runs,
 * results and scripts are set to the project's "Not Executed" statuses, looked up once per call
 * and shared by every step. After all runs are copied, the test cases behind them get their last
 * result status set to that same value.
 */
package com.briledex.testmanager.service;

import com.zaldaria.tm4j.tql.join.TQLJoinBuilderForTestResult;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestResult;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.dao.ProjectDAO;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.service.model.CloneIdListByProjectDTO;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.tqlimpl.TQLQueryRunnerFactory;
import com.briledex.testmanager.utils.DateUtils;
import com.briledex.testmanager.utils.TQLUtils;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that keeps no per-call state in fields; everything one clone needs is passed
 * between the private methods as arguments.
 */
@Component
@Transactional
public class TestRunCloneService {

    /**
     * JSON text stored as a new run's test result status counts, one status id key mapped to a
     * count; status id 7 with 3 items formats as {"7": 3}.
     */
    private static final String TEST_RESULT_STATUS_IDS_TEMPLATE = "{\"%s\": %d}";
    /**
     * Status name matched exactly in both status lookups; a project without a status of this name
     * makes that lookup return null.
     */
    private static final String NOT_EXECUTED_STATUS_NAME = "Not Executed";
    /**
     * Values of the status table's group column; they separate result statuses from run statuses,
     * which both lookups read from the same table.
     */
    private final static String TEST_RESULT_STATUS_GROUP = "TEST_RESULT_STATUS";
    private final static String TEST_RUN_STATUS_GROUP = "TEST_RUN_STATUS";

    /**
     * Source of the connection every query here runs on; cloneTestRuns opens one new transaction
     * and passes its connection down to all helpers.
     */
    private final DatabaseAccessor databaseAccessor;
    /**
     * Issues the project-scoped keys for the new run and for each new test result; it is called
     * once per inserted row of those kinds.
     */
    private final KeyGeneratorService keyGeneratorService;
    /**
     * Supplies the localized suffix appended to the copied run's name.
     */
    private final I18nHelper i18nHelper;
    /**
     * Builds the TQL query runner bound to the current connection, used only to select which run
     * items get copied.
     */
    private TQLQueryRunnerFactory tqlQueryRunnerFactory;
    /**
     * Resolves project ids to projects so the DTO's TQL can be extended with them.
     */
    private final ProjectDAO projectDAO;

    /**
     * Injected by Spring; the I18nHelper comes from the host application through the component
     * import.
     */
    @Autowired
    public TestRunCloneService(DatabaseAccessor databaseAccessor, KeyGeneratorService keyGeneratorService, @ComponentImport I18nHelper i18nHelper, ProjectDAO projectDAO, TQLQueryRunnerFactory tqlQueryRunnerFactory) {
        this.databaseAccessor = databaseAccessor;
        this.keyGeneratorService = keyGeneratorService;
        this.i18nHelper = i18nHelper;
        this.tqlQueryRunnerFactory = tqlQueryRunnerFactory;
        this.projectDAO = projectDAO;
    }

    /**
     * Clones each run id in the DTO's source list and returns the new run ids in the same order as
     * the source ids. A non-empty createdBy becomes the creator of every new run and result; an
     * empty one keeps each source row's creator, and a null one would throw at isEmpty. The stream
     * runs inside the transaction callback, so every query and insert uses the same connection.
     */
    public List<Integer> cloneTestRuns(CloneIdListByProjectDTO cloneIdListByProjectDTO, String createdBy) {
        List<Integer> idList = cloneIdListByProjectDTO.getSourceIdList();
        Integer projectId = cloneIdListByProjectDTO.getProjectId();
        // One timestamp for the whole batch, taken before the transaction opens, so every copied
        // run and result gets the same createdOn.
        Date now = DateUtils.getCurrentUTCDate();

        return databaseAccessor.runInNewTransaction(databaseConnection -> {
            // Both status ids are looked up once per call and reused for every source run; either
            // may be null when the project has no matching "Not Executed" status.
            Integer notExecutedTestResultStatusId = getNotExecutedTestResultStatusId(databaseConnection, projectId);
            Integer notExecutedTestRunStatusId = getNotExecutedTestRunStatusId(databaseConnection, projectId);

            // Per source run the order matters: the run row must exist before its custom fields,
            // links and items can point at it, items before results, and the source-to-new result
            // map is what drives script copying. The number of items the TQL selects becomes the
            // new run's test case count.
            List<Integer> clonedTestRunIds = idList.stream().map(sourceId -> {
                List<Tuple> testRunItemsToClone = loadTestRunItemsToClone(databaseConnection, cloneIdListByProjectDTO, sourceId);
                Integer clonedTestRunId = cloneTestRun(databaseConnection, testRunItemsToClone.size(), sourceId, projectId,
                        createdBy, notExecutedTestRunStatusId, notExecutedTestResultStatusId, now);
                cloneCustomFields(databaseConnection, sourceId, clonedTestRunId);
                cloneTraceability(databaseConnection, sourceId, clonedTestRunId);
                // The returned map's keys are the source item ids that results are looked up by,
                // its values the new items the copied results attach to.
                Map<Integer, Integer> sourceTestRunItemToClonedMap = createTestRunItems(databaseConnection, testRunItemsToClone, clonedTestRunId);
                Map<Integer, Integer> sourceToClonedTestResultIdMap = createTestResults(databaseConnection, projectId, sourceTestRunItemToClonedMap,
                        sourceId, clonedTestRunId, createdBy, notExecutedTestResultStatusId, now);
                cloneTestScripts(databaseConnection, sourceToClonedTestResultIdMap, notExecutedTestResultStatusId);
                return clonedTestRunId;
            }).collect(Collectors.toList());

            // Runs once after the loop, so the test cases of all cloned runs are handled in one
            // pass rather than per run.
            setTestCaseLastTestResultStatus(databaseConnection, clonedTestRunIds, notExecutedTestResultStatusId);

            return clonedTestRunIds;
        });
    }

    /**
     * Finds the test case keys of the latest results now in the cloned runs and sets each of those
     * test cases' last result status to "Not Executed". Keys are de-duplicated first, so a test
     * case used in several cloned runs is updated once. Both the lookup and the update go through
     * QueryUtils' partition helpers; the functions below are written to take one partition, a list
     * of ids or keys, at a time.
     */
    private void setTestCaseLastTestResultStatus(DatabaseConnection databaseConnection, List<Integer> clonedTestRunIds,
                                                 Integer notExecutedTestResultStatusId) {
        List<String> testCaseKeys = ((List<String>) QueryUtils
            .findUsingPartitionFunction(findAllTestCaseKeysByTestRunIdsFunction(databaseConnection), clonedTestRunIds))
            .stream()
            .distinct()
            .collect(Collectors.toList());
        QueryUtils.updateUsingPartitionFunction(updateLastTestResultStatusByTestCaseKeys(databaseConnection, notExecutedTestResultStatusId), testCaseKeys);
    }

    /**
     * Returns a query function for one partition of run ids: it joins test results to their test
     * cases and reads the case key of each result flagged as latest. A case behind many results
     * yields repeated keys, which the caller removes with distinct.
     */
    private Function<List<?>, List<?>> findAllTestCaseKeysByTestRunIdsFunction(DatabaseConnection databaseConnection) {
        return partition -> {
            List<Integer> testRunIdsPartition = (List<Integer>) partition;
            return ((SQLQuery<String>) databaseConnection
                .select(TQLTables.TEST_CASE.key())
                .from(TQLTables.TEST_RESULT)
                .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE)
                .where(TQLTables.TEST_RESULT.testRunId().in(testRunIdsPartition))
                .where(TQLTables.TEST_RESULT.lastTestResult().isTrue()))
                .fetch();
        };
    }

    /**
     * Returns an update function for one partition of test case keys; it sets the last result
     * status column of every matching case and returns the affected row count from execute.
     */
    private Function<List<?>, Long> updateLastTestResultStatusByTestCaseKeys(DatabaseConnection databaseConnection, Integer notExecutedTestResultStatusId) {
        return partition -> {
            List<String> testCaseKeys = (List<String>) partition;
            return databaseConnection.update(TQLTables.TEST_CASE)
                .where(TQLTables.TEST_CASE.key().in(testCaseKeys))
                .set(TQLTables.TEST_CASE.lastTestResultStatusId(), notExecutedTestResultStatusId)
                .execute();
        };
    }

    /**
     * Selects the index and id of the source run's items that the DTO's TQL matches. The DTO's TQL
     * text is first passed, together with the projects of the test cases behind the source run's
     * latest results, through TQLUtils.addProjectsToTQL, and its output is the filter applied
     * here.
     */
    private List<Tuple> loadTestRunItemsToClone(DatabaseConnection databaseConnection, CloneIdListByProjectDTO cloneIdListByProjectDTO, Integer sourceId) {
        // groupBy on project id yields each project once; ten results over cases in two projects
        // give two ids.
        List<Long> testCaseProjectIds = ((SQLQuery<Long>) databaseConnection
            .select(TQLTables.TEST_CASE.projectId())
            .from(TQLTables.TEST_RESULT)
            .innerJoin(TQLTables.TEST_RESULT.testCase(), TQLTables.TEST_CASE)
            .where(TQLTables.TEST_RESULT.lastTestResult().isTrue())
            .where(TQLTables.TEST_RESULT.testRunId().eq(sourceId))
            .groupBy(TQLTables.TEST_CASE.projectId()))
            .fetch();

        List<Project> projects = projectDAO.getProjectsByIds(testCaseProjectIds);
        String tql = TQLUtils.addProjectsToTQL(cloneIdListByProjectDTO.getTql(), projects);

        // The join adds the run item table to the standard test result joins so the item index and
        // id can be selected. Only latest results of the source run count, and an item with more
        // than one such result produces one tuple per result.
        return tqlQueryRunnerFactory.createTQLQueryRunnerWithConnection(databaseConnection)
                .select(TQLTables.TEST_RUN_ITEM.index(), TQLTables.TEST_RUN_ITEM.id())
                .from(TQLTables.TEST_RESULT)
                .join(query -> (SQLQuery) new TQLJoinBuilderForTestResult()
                        .build(query)
                        .innerJoin(TQLTables.TEST_RESULT.testRunItem(), TQLTables.TEST_RUN_ITEM))
                .with(new TQLWhereClauseFactoryForTestResult())
                .where(tql)
                .addCondition(TQLTables.TEST_RESULT.testRunId().eq(sourceId))
                .addCondition(TQLTables.TEST_RESULT.lastTestResult().isTrue())
                .execute();
    }

    /**
     * Reads the source run row and inserts a copy, returning the new generated id. Copied as is:
     * description, planned dates, environments, estimate, issue, project, version, user keys,
     * owner, folder and iteration. Reset: createdOn to now, execution time and issue count to 0,
     * status to the run "Not Executed" id, and status counts to every item not executed. The name
     * gets the localized suffix, and the key is freshly generated for the DTO's project id. The
     * source run must exist: fetchFirst returns null otherwise and the first get would throw.
     */
    private Integer cloneTestRun(DatabaseConnection databaseConnection, Integer testCaseCount, Integer sourceId, Integer projectId,
                                 String createdBy, Integer notExecutedTestRunStatusId, Integer notExecutedTestResultStatusId, Date now) {
        Tuple sourceTestRun = databaseConnection
                .select(TQLTables.TEST_RUN.createdBy(), TQLTables.TEST_RUN.createdOn(), TQLTables.TEST_RUN.description(),
                        TQLTables.TEST_RUN.plannedEndDate(), TQLTables.TEST_RUN.environmentIds(), TQLTables.TEST_RUN.estimatedTime(),
                        TQLTables.TEST_RUN.executionTime(), TQLTables.TEST_RUN.issueCount(), TQLTables.TEST_RUN.issueId(),
                        TQLTables.TEST_RUN.name(), TQLTables.TEST_RUN.projectId(), TQLTables.TEST_RUN.versionId(),
                        TQLTables.TEST_RUN.plannedStartDate(), TQLTables.TEST_RUN.testResultStatusIds(),
                        TQLTables.TEST_RUN.userKeys(), TQLTables.TEST_RUN.key(), TQLTables.TEST_RUN.owner(),
                        TQLTables.TEST_RUN.folderId(), TQLTables.TEST_RUN.statusId(), TQLTables.TEST_RUN.iterationId())
                .from(TQLTables.TEST_RUN)
                .where(TQLTables.TEST_RUN.id().eq(sourceId))
                .fetchFirst();

        // executeWithKey hands back the generated id as an Object, converted to Integer on return.
        Object id = databaseConnection.insert(TQLTables.TEST_RUN)
                .columns(TQLTables.TEST_RUN.createdBy(), TQLTables.TEST_RUN.createdOn(), TQLTables.TEST_RUN.description(),
                        TQLTables.TEST_RUN.plannedEndDate(), TQLTables.TEST_RUN.environmentIds(), TQLTables.TEST_RUN.estimatedTime(),
                        TQLTables.TEST_RUN.executionTime(), TQLTables.TEST_RUN.issueCount(), TQLTables.TEST_RUN.issueId(),
                        TQLTables.TEST_RUN.name(), TQLTables.TEST_RUN.projectId(), TQLTables.TEST_RUN.versionId(),
                        TQLTables.TEST_RUN.plannedStartDate(), TQLTables.TEST_RUN.testResultStatusIds(),
                        TQLTables.TEST_RUN.testCaseCount(), TQLTables.TEST_RUN.userKeys(), TQLTables.TEST_RUN.key(),
                        TQLTables.TEST_RUN.owner(), TQLTables.TEST_RUN.folderId(), TQLTables.TEST_RUN.statusId(),
                        TQLTables.TEST_RUN.iterationId())
                .values(
                        createdBy.isEmpty() ? sourceTestRun.get(TQLTables.TEST_RUN.createdBy()) : createdBy, now,
                        sourceTestRun.get(TQLTables.TEST_RUN.description()), sourceTestRun.get(TQLTables.TEST_RUN.plannedEndDate()),
                        sourceTestRun.get(TQLTables.TEST_RUN.environmentIds()), sourceTestRun.get(TQLTables.TEST_RUN.estimatedTime()),
                        0, 0, sourceTestRun.get(TQLTables.TEST_RUN.issueId()), sourceTestRun.get(TQLTables.TEST_RUN.name())
                                + i18nHelper.getText("KTM.TEST_PLAN.CLONED"), sourceTestRun.get(TQLTables.TEST_RUN.projectId()),
                        sourceTestRun.get(TQLTables.TEST_RUN.versionId()), sourceTestRun.get(TQLTables.TEST_RUN.plannedStartDate()),
                        getTestResultStatusIds(testCaseCount, notExecutedTestResultStatusId), testCaseCount,
                        sourceTestRun.get(TQLTables.TEST_RUN.userKeys()),
                        keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_RUN, projectId),
                        sourceTestRun.get(TQLTables.TEST_RUN.owner()),
                        sourceTestRun.get(TQLTables.TEST_RUN.folderId()),
                        notExecutedTestRunStatusId,
                        sourceTestRun.get(TQLTables.TEST_RUN.iterationId())
                )
                .executeWithKey(TQLTables.TEST_RUN.id());
        // toString then Integer.valueOf turns the key into an Integer whatever numeric type it
        // came back as; a Long 42 becomes 42.
        return Integer.valueOf(id.toString());
    }

    /**
     * Inserts one new run item per selected source item, keeping its index and linking it to the
     * cloned run, and returns a map from source item id to new item id. For tuples with ids 5 and
     * 9 and new ids 31 and 32, the map is {5=31, 9=32}. Collectors.toMap throws
     * IllegalStateException if two tuples carry the same source item id, and it gives no
     * guaranteed iteration order.
     */
    private Map<Integer, Integer> createTestRunItems(DatabaseConnection databaseConnection, List<Tuple> testRunItemsToClone, Integer clonedTestRunId) {

        // Index i holds the new id for testRunItemsToClone.get(i); the map is built from this
        // pairing afterwards.
        List<Integer> sourceTestRunItemToClonedMap = new ArrayList<Integer>();

        testRunItemsToClone
                .forEach(tuple -> {
                    Object id = databaseConnection.insert(TQLTables.TEST_RUN_ITEM)
                            .columns(TQLTables.TEST_RUN_ITEM.index(), TQLTables.TEST_RUN_ITEM.testRunId())
                            .values(tuple.get(TQLTables.TEST_RUN_ITEM.index()), clonedTestRunId)
                            .executeWithKey(TQLTables.TEST_RUN_ITEM.id());
                    sourceTestRunItemToClonedMap.add(Integer.valueOf(id.toString()));
                });

        // Source ids are read via toString, like the generated keys, before becoming map keys.
        return IntStream.range(0, testRunItemsToClone.size()).boxed().collect(
                Collectors.toMap(t -> Integer.valueOf(testRunItemsToClone.get(t).get(TQLTables.TEST_RUN_ITEM.id()).toString()),
                        i -> sourceTestRunItemToClonedMap.get(i))
        );
    }

    /**
     * For each source-to-new item pair, reads the source run's latest results on that item and
     * inserts a copy on the new item and new run. It returns a map from each source result id to
     * its copy's id. Each copy gets a fresh execution key for the project, the "Not Executed"
     * status, lastTestResult true and createdOn now. Environment, test case, estimate, assignee,
     * version, iteration and planned dates are kept. A null automated flag is stored as false, and
     * an item with no latest result contributes no entries.
     */
    private Map<Integer, Integer> createTestResults(DatabaseConnection databaseConnection, Integer projectId,
                                                    Map<Integer, Integer> sourceTestRunItemToClonedMap, Integer sourceTestRunId,
                                                    Integer clonedTestRunId, String createdBy, Integer notExecutedTestResultStatusId, Date now) {

        // Filled across all items; cloneTestScripts later uses its keys to find scripts to copy
        // and its values as their new parent result.
        Map<Integer, Integer> clonedToTestResultIdList = new HashMap<>();

        sourceTestRunItemToClonedMap.forEach((sourceTestRunItemId, clonedTestRunItemId) -> {
            // The run id condition is kept alongside the item id, and only latest results are
            // read, so older executions of the same item are not copied.
            List<Tuple> sourceTestResults = databaseConnection
                    .select(TQLTables.TEST_RESULT.environmentId(), TQLTables.TEST_RESULT.testCaseId(), TQLTables.TEST_RESULT.estimatedTime(),
                            TQLTables.TEST_RESULT.automated(), TQLTables.TEST_RESULT.statusId(), TQLTables.TEST_RESULT.id(), TQLTables.TEST_RESULT.createdBy(),
                            TQLTables.TEST_RESULT.assignedTo(), TQLTables.TEST_RESULT.jiraVersionId(), TQLTables.TEST_RESULT.iterationId(),
                            TQLTables.TEST_RESULT.plannedStartDate(), TQLTables.TEST_RESULT.plannedEndDate())
                    .from(TQLTables.TEST_RESULT)
                    .where(TQLTables.TEST_RESULT.testRunItemId().eq(sourceTestRunItemId)
                            .and(TQLTables.TEST_RESULT.testRunId().eq(sourceTestRunId))
                            .and(TQLTables.TEST_RESULT.lastTestResult().isTrue()))
                    .fetch();

            // Same position pairing as in createTestRunItems: entry i is the copy of
            // sourceTestResults.get(i).
            List<Integer> clonedTestResultIdList = new ArrayList<Integer>();

            sourceTestResults
                    .forEach(sourceTestResult -> {
                        Object id = databaseConnection.insert(TQLTables.TEST_RESULT)
                                .columns(TQLTables.TEST_RESULT.environmentId(), TQLTables.TEST_RESULT.key(), TQLTables.TEST_RESULT.testCaseId(),
                                        TQLTables.TEST_RESULT.estimatedTime(), TQLTables.TEST_RESULT.automated(), TQLTables.TEST_RESULT.statusId(),
                                        TQLTables.TEST_RESULT.testRunItemId(), TQLTables.TEST_RESULT.testRunId(), TQLTables.TEST_RESULT.lastTestResult(),
                                        TQLTables.TEST_RESULT.createdBy(), TQLTables.TEST_RESULT.createdOn(), TQLTables.TEST_RESULT.assignedTo(),
                                        TQLTables.TEST_RESULT.jiraVersionId(), TQLTables.TEST_RESULT.iterationId(),
                                        TQLTables.TEST_RESULT.plannedStartDate(), TQLTables.TEST_RESULT.plannedEndDate())
                                .values(sourceTestResult.get(TQLTables.TEST_RESULT.environmentId()),
                                        keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_EXECUTION, projectId),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.testCaseId()),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.estimatedTime()),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.automated()) != null && sourceTestResult.get(TQLTables.TEST_RESULT.automated()),
                                        notExecutedTestResultStatusId, clonedTestRunItemId, clonedTestRunId, true,
                                        createdBy.isEmpty() ? sourceTestResult.get(TQLTables.TEST_RESULT.createdBy()) : createdBy, now,
                                        sourceTestResult.get(TQLTables.TEST_RESULT.assignedTo()),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.jiraVersionId()),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.iterationId()),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.plannedStartDate()),
                                        sourceTestResult.get(TQLTables.TEST_RESULT.plannedEndDate())
                                )
                                .executeWithKey(TQLTables.TEST_RESULT.id());
                        clonedTestResultIdList.add(Integer.valueOf(id.toString()));
                    });

            if (sourceTestResults.size() != clonedTestResultIdList.size()) return;
            // Source results 100 and 101 copied as 250 and 251 add 100→250 and 101→251.
            IntStream.range(0, sourceTestResults.size())
                    .boxed()
                    .forEach(index -> clonedToTestResultIdList.put(
                            Integer.valueOf(sourceTestResults.get(index).get(TQLTables.TEST_RESULT.id()).toString()),
                            clonedTestResultIdList.get(index)));
        });

        return clonedToTestResultIdList;
    }

    /**
     * Copies every script result of each source result onto its cloned result with the "Not
     * Executed" status, then copies each script result's custom field values and step attachments.
     * The step attachments mapping column is not part of this insert.
     * cloneTestScriptResultAttachments writes it on the new row afterwards, so the insert must
     * come first.
     */
    private void cloneTestScripts(DatabaseConnection databaseConnection, Map<Integer, Integer> sourceToClonedTestResultMap,
                                  Integer notExecutedTestResultStatusId) {
        sourceToClonedTestResultMap.forEach((sourceTestResultId, clonedTestResultId) -> {
            List<Tuple> sourceTestScriptList = databaseConnection.select(TQLTables.TEST_SCRIPT_RESULT.id(),
                    TQLTables.TEST_SCRIPT_RESULT.description(), TQLTables.TEST_SCRIPT_RESULT.expectedResult(),
                    TQLTables.TEST_SCRIPT_RESULT.parameterSetId(), TQLTables.TEST_SCRIPT_RESULT.sourceScriptType(),
                    TQLTables.TEST_SCRIPT_RESULT.sourceScriptId(), TQLTables.TEST_SCRIPT_RESULT.testData(),
                    TQLTables.TEST_SCRIPT_RESULT.index(), TQLTables.TEST_SCRIPT_RESULT.stepAttachmentsMapping())

                    .from(TQLTables.TEST_SCRIPT_RESULT)
                    .where(TQLTables.TEST_SCRIPT_RESULT.testResultId().eq(sourceTestResultId))
                    .fetch();

            sourceTestScriptList
                    .forEach(sourceTestScript -> {
                        // Description, expected result, parameter set, source script type and id,
                        // test data and index are copied; only status and parent result are set
                        // anew.
                        Integer newTestScriptResultId = (Integer) databaseConnection.insert(TQLTables.TEST_SCRIPT_RESULT)
                                .columns(TQLTables.TEST_SCRIPT_RESULT.description(),
                                        TQLTables.TEST_SCRIPT_RESULT.expectedResult(), TQLTables.TEST_SCRIPT_RESULT.parameterSetId(),
                                        TQLTables.TEST_SCRIPT_RESULT.sourceScriptType(), TQLTables.TEST_SCRIPT_RESULT.sourceScriptId(),
                                        TQLTables.TEST_SCRIPT_RESULT.testData(),
                                        TQLTables.TEST_SCRIPT_RESULT.index(), TQLTables.TEST_SCRIPT_RESULT.statusId(),
                                        TQLTables.TEST_SCRIPT_RESULT.testResultId())
                                .values(sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.description()),
                                        sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.expectedResult()),
                                        sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.parameterSetId()),
                                        sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.sourceScriptType()),
                                        sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.sourceScriptId()),
                                        sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.testData()),
                                        sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.index()), notExecutedTestResultStatusId, clonedTestResultId)
                                .executeWithKey(TQLTables.TEST_SCRIPT_RESULT.id());

                        // Both helpers receive the source id read from the selected tuple and the
                        // new id, so the copies hang off the new script result.
                        cloneTestScriptResultCustomField(databaseConnection, (Integer) sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.id()), newTestScriptResultId);
                        cloneTestScriptResultAttachments(databaseConnection, (Integer) sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.id()),
                                newTestScriptResultId, sourceTestScript.get(TQLTables.TEST_SCRIPT_RESULT.stepAttachmentsMapping()));
                    });

        });
    }

    /**
     * Copies the attachments of a source script result and rewrites the new script result's
     * mapping to point at the copies. The mapping is JSON of step key to attachment id. For each
     * source attachment, every entry whose value equals that attachment's id causes one inserted
     * copy linked to the new script result, and the entry's key is mapped to the copy's id. With
     * mapping {"1": 10, "2": 11} and attachments 10 and 12, only 10 is copied, say as 55, and
     * {"1":55} is stored.
     */
    private void cloneTestScriptResultAttachments(DatabaseConnection databaseConnection, Integer sourceTestScriptResultId,
                                                  Integer newTestScriptResultId, String sourceStepAttachmentsMapping) {
        Map<Integer, Integer> attachmentsMapping = new HashMap<Integer, Integer>();

        List<Tuple> sourceAttachmentsList = databaseConnection.select(TQLTables.ATTACHMENT.id(),
                TQLTables.ATTACHMENT.name(), TQLTables.ATTACHMENT.projectId(), TQLTables.ATTACHMENT.fileName(),
                TQLTables.ATTACHMENT.fileSize(), TQLTables.ATTACHMENT.mimeType(), TQLTables.ATTACHMENT.createdOn(),
                TQLTables.ATTACHMENT.temporary(), TQLTables.ATTACHMENT.userKey())

                .from(TQLTables.ATTACHMENT)
                .where(TQLTables.ATTACHMENT.testScriptResultId().eq(sourceTestScriptResultId))
                .fetch();

        // Only attachments referenced in the step mapping are copied; the mapping is rebuilt with the new attachment ids
        sourceAttachmentsList
                .forEach(sourceAttachment -> {
                    // The JSON is parsed again for each attachment; a null mapping parses to an
                    // empty map, so nothing is copied. If two steps point at the same attachment,
                    // it is inserted once per step, and each step gets its own copy.
                    getStepAttachmentMappingsFromSourceTestScriptResult(sourceStepAttachmentsMapping)
                            .forEach((k, v) -> {
                                if (v.intValue() == ((Integer) sourceAttachment.get(TQLTables.ATTACHMENT.id())).intValue()) {
                                    Integer newAttachmentId = (Integer) databaseConnection.insert(TQLTables.ATTACHMENT)
                                            .columns(TQLTables.ATTACHMENT.name(),
                                                    TQLTables.ATTACHMENT.projectId(), TQLTables.ATTACHMENT.fileName(),
                                                    TQLTables.ATTACHMENT.fileSize(), TQLTables.ATTACHMENT.mimeType(),
                                                    TQLTables.ATTACHMENT.createdOn(), TQLTables.ATTACHMENT.temporary(),
                                                    TQLTables.ATTACHMENT.userKey(), TQLTables.ATTACHMENT.testScriptResultId())
                                            .values(sourceAttachment.get(TQLTables.ATTACHMENT.name()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.projectId()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.fileName()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.fileSize()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.mimeType()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.createdOn()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.temporary()),
                                                    sourceAttachment.get(TQLTables.ATTACHMENT.userKey()),
                                                    newTestScriptResultId)
                                            .executeWithKey(TQLTables.ATTACHMENT.id());
                                    attachmentsMapping.put(k, newAttachmentId);
                                }
                            });
                });

        // The update runs even when nothing was copied, so the new row always gets a mapping; an
        // empty map is written as {}.
        databaseConnection.update(TQLTables.TEST_SCRIPT_RESULT)
                .where(TQLTables.TEST_SCRIPT_RESULT.id().eq(newTestScriptResultId))
                .set(TQLTables.TEST_SCRIPT_RESULT.stepAttachmentsMapping(),
                        new Gson().toJson(attachmentsMapping, new TypeToken<Map<Integer, Integer>>() {
                        }.getType()))
                .execute();
    }

    /**
     * Copies each custom field value attached to the source script result onto the new one; a null
     * boolean value is stored as false, the other value columns as read. The generated ids are
     * discarded.
     */
    private void cloneTestScriptResultCustomField(DatabaseConnection databaseConnection, Integer sourceTestScriptResultId,
                                                  Integer newTestScriptResultId) {
        List<Tuple> sourceCustomFieldList = databaseConnection.select(TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                TQLTables.CUSTOM_FIELD_VALUE.customFieldId(), TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                TQLTables.CUSTOM_FIELD_VALUE.decimalValue(), TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                TQLTables.CUSTOM_FIELD_VALUE.stringValue())
                .from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD_VALUE.testScriptResultId().eq(sourceTestScriptResultId))
                .fetch();

        sourceCustomFieldList
                .forEach(sourceCustomField -> {
                    databaseConnection.insert(TQLTables.CUSTOM_FIELD_VALUE)
                            .columns(TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.customFieldId(), TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.decimalValue(), TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.stringValue(), TQLTables.CUSTOM_FIELD_VALUE.testScriptResultId())
                            .values(sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue()) != null && sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.customFieldId()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.dateValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.decimalValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.intValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.stringValue()), newTestScriptResultId)
                            .executeWithKey(TQLTables.CUSTOM_FIELD_VALUE.id());
                });
    }

    /**
     * Copies each of the source run's custom field values onto the cloned run, matching by test
     * run id instead of script result; a null boolean becomes false.
     */
    private void cloneCustomFields(DatabaseConnection databaseConnection, Integer sourceTestRunId, Integer clonedTestRunId) {
        List<Tuple> sourceCustomFieldList = databaseConnection.select(TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                TQLTables.CUSTOM_FIELD_VALUE.customFieldId(), TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                TQLTables.CUSTOM_FIELD_VALUE.decimalValue(), TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                TQLTables.CUSTOM_FIELD_VALUE.stringValue())
                .from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD_VALUE.testRunId().eq(sourceTestRunId))
                .fetch();

        sourceCustomFieldList
                .forEach(sourceCustomField -> {
                    databaseConnection.insert(TQLTables.CUSTOM_FIELD_VALUE)
                            .columns(TQLTables.CUSTOM_FIELD_VALUE.booleanValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.customFieldId(), TQLTables.CUSTOM_FIELD_VALUE.dateValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.decimalValue(), TQLTables.CUSTOM_FIELD_VALUE.intValue(),
                                    TQLTables.CUSTOM_FIELD_VALUE.stringValue(), TQLTables.CUSTOM_FIELD_VALUE.testRunId())
                            .values(sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue()) != null && sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.booleanValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.customFieldId()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.dateValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.decimalValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.intValue()),
                                    sourceCustomField.get(TQLTables.CUSTOM_FIELD_VALUE.stringValue()), clonedTestRunId)
                            .executeWithKey(TQLTables.CUSTOM_FIELD_VALUE.id());
                });
    }

    /**
     * Copies each trace link of the source run, keeping issue, page, url and description, plan and
     * type, and points the copy at the cloned run.
     */
    private void cloneTraceability(DatabaseConnection databaseConnection, Integer sourceTestRunId, Integer clonedTestRunId) {
        List<Tuple> sourceTraceabilityTupleList = databaseConnection.select(TQLTables.TRACE_LINK.issueId(),
                        TQLTables.TRACE_LINK.confluencePageId(), TQLTables.TRACE_LINK.url(), TQLTables.TRACE_LINK.urlDescription(),
                        TQLTables.TRACE_LINK.testPlanId(), TQLTables.TRACE_LINK.typeId())
                .from(TQLTables.TRACE_LINK)
                .where(TQLTables.TRACE_LINK.testRunId().eq(sourceTestRunId))
                .fetch();

        sourceTraceabilityTupleList
                .forEach(sourceTraceabilityTuple -> {
                    databaseConnection.insert(TQLTables.TRACE_LINK)
                            .columns(TQLTables.TRACE_LINK.issueId(), TQLTables.TRACE_LINK.confluencePageId(),
                                    TQLTables.TRACE_LINK.url(), TQLTables.TRACE_LINK.urlDescription(), TQLTables.TRACE_LINK.testPlanId(),
                                    TQLTables.TRACE_LINK.typeId(), TQLTables.TRACE_LINK.testRunId())
                            .values(sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.issueId()),
                                    sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.confluencePageId()),
                                    sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.url()),
                                    sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.urlDescription()),
                                    sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.testPlanId()),
                                    sourceTraceabilityTuple.get(TQLTables.TRACE_LINK.typeId()), clonedTestRunId)
                            .executeWithKey(TQLTables.TRACE_LINK.id());
                });
    }

    /**
     * Builds the stored status count text from the template: 7 and 3 give {"7": 3}, and a null
     * status id is formatted by %s as the text null.
     */
    private String getTestResultStatusIds(Integer testCaseCount, Integer notExecutedTestResultStatusId) {
        return String.format(TEST_RESULT_STATUS_IDS_TEMPLATE, notExecutedTestResultStatusId, testCaseCount);
    }

    /**
     * Finds the id of the project's status named "Not Executed" in the result status group.
     * fetchFirst returns null if none matches and the first row if several do. The project id is
     * unboxed and widened to a Long for the comparison, so it must not be null.
     */
    private Integer getNotExecutedTestResultStatusId(DatabaseConnection databaseConnection, Integer projectId) {
        return ((SQLQuery<Integer>) databaseConnection
                .select(TQLTables.TEST_RESULT_STATUS.id())
                .from(TQLTables.TEST_RESULT_STATUS)
                .where(TQLTables.TEST_RESULT_STATUS.group().eq(TEST_RESULT_STATUS_GROUP)
                        .and(TQLTables.TEST_RESULT_STATUS.name().eq(NOT_EXECUTED_STATUS_NAME))
                        .and(TQLTables.TEST_RESULT_STATUS.projectId().eq(new Long(projectId)))))
                .fetchFirst();
    }

    /**
     * Same lookup in the same table but in the run status group, giving the status set on new
     * runs; it returns null when absent.
     */
    private Integer getNotExecutedTestRunStatusId(DatabaseConnection databaseConnection, Integer projectId) {
        return ((SQLQuery<Integer>) databaseConnection
                .select(TQLTables.TEST_RESULT_STATUS.id())
                .from(TQLTables.TEST_RESULT_STATUS)
                .where(TQLTables.TEST_RESULT_STATUS.group().eq(TEST_RUN_STATUS_GROUP)
                        .and(TQLTables.TEST_RESULT_STATUS.name().eq(NOT_EXECUTED_STATUS_NAME))
                        .and(TQLTables.TEST_RESULT_STATUS.projectId().eq(new Long(projectId)))))
                .fetchFirst();
    }

    /**
     * Parses the stored step attachment mapping JSON into step key to attachment id, with Gson
     * converting the JSON string keys to Integer; a null column yields an empty map.
     */
    private Map<Integer, Integer> getStepAttachmentMappingsFromSourceTestScriptResult(String sourceStepAttachmentsMapping) {
        Map<Integer, Integer> stepAttachmentsMapping = sourceStepAttachmentsMapping != null ? new Gson().fromJson(sourceStepAttachmentsMapping,
                new TypeToken<Map<Integer, Integer>>() {
                }.getType())
                : new HashMap<Integer, Integer>();
        return stepAttachmentsMapping;
    }

}

/*
 * Reads, creates, updates, archives and searches test plans stored through ActiveObjects. Outgoing
 * data is built by EntityMapper with a set of FieldMappingRule objects chosen per call, and
 * incoming maps become entities through the injected DTOMapper. Single and batch lookups accept
 * either a numeric id or a key: a string made only of digits is an id, and anything else is a key.
 * Deleting never removes rows; it sets the archived flag, which getAllTestPlans and findTestPlans
 * then exclude. Attachment and archive history is written only when TestPlanEntity carries
 * SaveHistory, and it is attributed to the current remote user.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.dao.TraceLinkTypeDAO;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.rule.CustomFieldValuesFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.FolderFullNameFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.LabelsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.SerializedJsonFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestPlanIssueTraceLinksOverrideFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestPlanTestRunTraceLinksOverrideFieldMappingRule;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service to manage Test Plan DTO objects.
 */
@Component
@Transactional
public class TestPlanService {
    /**
     * Field name recorded in the history item written when a file is attached.
     */
    private static final String ATTACHMENT = "ATTACHMENT";
    /**
     * Caps the number of plans findTestPlans returns; its total is counted before this cap is
     * applied.
     */
    private static final int TEST_PLAN_LIMIT = 50;

    /**
     * Built once and reused by every getTestRuns call; each rule treats one test run field as
     * serialized JSON read with the given Gson type.
     */
    private final FieldMappingRule[] testRunFieldMappingRules;
    private final ActiveObjects activeObjects;
    private final DTOMapper<TestPlanEntity, Integer> dtoMapper;
    private final UserManager userManager;
    private final KeyGeneratorService keyGeneratorService;
    private TraceLinkTypeDAO traceLinkTypeDAO;
    private TraceLinkService traceLinkService;
    /**
     * Keeps the testRuns collection out of getTestPlan and getAllTestPlans responses; getTestPlans
     * does not apply it.
     */
    private final FieldMatcher defaultRejectedFields;

    @Autowired
    public TestPlanService(@ComponentImport ActiveObjects activeObjects, DTOMapper<TestPlanEntity, Integer> dtoMapper,
            @ComponentImport("salUserManager") UserManager userManager, KeyGeneratorService keyGeneratorService, TraceLinkTypeDAO traceLinkTypeDAO,
            TraceLinkService traceLinkService) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        this.userManager = userManager;
        this.keyGeneratorService = keyGeneratorService;
        this.traceLinkTypeDAO = traceLinkTypeDAO;
        this.traceLinkService = traceLinkService;

        testRunFieldMappingRules = new FieldMappingRule[] {
                new SerializedJsonFieldMappingRule<>("environmentIds", new TypeToken<List<Integer>>() {}),
                new SerializedJsonFieldMappingRule<>("userKeys", new TypeToken<List<String>>() {}),
                new SerializedJsonFieldMappingRule<>("testResultStatuses", new TypeToken<Map<Integer, Integer>>() {}),
        };

        defaultRejectedFields = new FieldMatcher("testRuns");
    }

    /**
     * Get test plan associated to given id.
     *
     * @param idOrKey test plan id or key to be queried
     * @return test plan object on map payload format
     */
    public Map<String, Object> getTestPlan(String idOrKey, String fields) {
        // Throws NotFoundException when neither the id nor the key matches a plan.
        TestPlanEntity testPlanEntity = getTestPlanEntityByIdOrKey(idOrKey);
        FieldMatcher fieldMatcher = null;
        // Only null skips the matcher here; an empty string still builds a FieldMatcher, whereas
        // getAllTestPlans and createEntityMapper treat empty as "no filter".
        if (fields != null) {
            fieldMatcher = new FieldMatcher(fields);
        }
        return new EntityMapper(new FolderFullNameFieldMappingRule(true), new LabelsFieldMappingRule())
                .reject(defaultRejectedFields).filter(fieldMatcher).mapFields(testPlanEntity);
    }

    /**
     * Get test plans associated to given ids.
     *
     * @param idsOrKeys test plans id or key to be queried
     * @return test plans object on map payload format
     */
    public List<Map<String, Object>> getTestPlans(List<String> idsOrKeys, String fields) {
        // Whether the whole list holds ids or keys is decided by its first element alone.
        TestPlanEntity[] testPlanEntities = getTestPlanEntitiesByIdOrKey(idsOrKeys);
        // The custom field values for all plans are fetched in a single query with an IN clause on
        // TEST_SET_ID. Each value is then matched back to its plan through getTestPlan().getID().
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[] {
                new LabelsFieldMappingRule(),
                new CustomFieldValuesFieldMappingRule(testPlanEntities,
                        cfv -> cfv.getTestPlan().getID(),
                        testPlanIds -> activeObjects.find(CustomFieldValueEntity.class,
                                QueryUtils.addInClause(Query.select(), "TEST_SET_ID", testPlanIds)))
        };
        return createEntityMapper(fields).mapAll(testPlanEntities, fieldMappingRules);
    }

    /**
     * Get all test runs associated to given test plan id.
     *
     * @param id test plan id to be queried
     * @return test run objects
     */
    public List<Map<String, Object>> getTestRuns(int id, String fields) {
        // Runs are linked to their plan by the TEST_SET_ID column. An unknown plan id yields an
        // empty list, not NotFoundException.
        TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class,
                Query.select().where("TEST_SET_ID = ?", id));
        return new EntityMapper().filter(fields != null ? new FieldMatcher(fields) : null)
                .mapAll(testRunEntities, testRunFieldMappingRules);
    }

    /**
     * Attach a file to a test plan.
     *
     * @param id               test plan id
     * @param attachmentWriter handler to manage attachment creation
     * @return attachment info
     */
    public Map<String, Object> attachFileToTestPlan(int id, AttachmentWriter attachmentWriter) {
        // Resolved first, so a missing plan throws before the writer persists anything.
        TestPlanEntity testPlanEntity = getTestPlanEntity(id);
        AttachmentEntity attachmentEntity = attachmentWriter.persist(testPlanEntity.getProjectId());
        // The writer's entity is only linked to the plan here, so it must be saved again for the
        // link to be stored.
        attachmentEntity.setTestPlan(testPlanEntity);
        attachmentEntity.save();
        if (TestPlanEntity.class.isAnnotationPresent(SaveHistory.class)) {
            ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);
            handler.addNewHistoryItem(ATTACHMENT, null, attachmentEntity.getName());
            // Requires a logged-in caller, because the entry is keyed to
            // getRemoteUser().getUserKey().
            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_PLAN,
                    userManager.getRemoteUser().getUserKey().toString(), testPlanEntity);
        }
        return new EntityMapper().mapFields(attachmentEntity);
    }

    /**
     * Get history of changes of given test plan.
     *
     * @param id test plan id
     * @return history
     */
    public List<Map<String, Object>> getTestPlanHistory(int id) {
        // Newest entries come first. There is no existence check on the plan, so an unknown id
        // simply returns an empty list.
        ChangeHistoryEntity[] changeHistories = activeObjects.find(ChangeHistoryEntity.class,
                Query.select()
                        .where("SOURCE = ? AND SOURCE_ID = ?",
                                ChangeHistoryEntity.HistorySource.TEST_PLAN, id)
                        .order("HISTORY_DATE DESC")
        );
        return new EntityMapper().mapAll(changeHistories);
    }

    /**
     * Get all test plan entities.
     *
     * @param projectId project id to query by
     * @param fields    comma-separated fields patterns
     * @return test plan entity fields
     */
    public List<Map<String, Object>> getAllTestPlans(int projectId, String fields) {
        List<Map<String, Object>> maps = new ArrayList<>();
        // Only non-archived plans of the one project are returned.
        TestPlanEntity[] testPlanEntities = activeObjects.find(TestPlanEntity.class,
                Query.select().where("PROJECT_ID = ? AND ARCHIVED = ?",
                        projectId, false));
        EntityMapper entityMapper = new EntityMapper().reject(defaultRejectedFields);
        FieldMatcher fieldMatcher = null;
        if (fields != null && !fields.isEmpty()) {
            fieldMatcher = new FieldMatcher(fields);
            entityMapper.filter(fieldMatcher);
        }
        for (TestPlanEntity testPlanEntity : testPlanEntities) {
            // Labels are resolved one plan at a time, with a fresh rule for each entity.
            maps.add(entityMapper.mapFields(testPlanEntity, new LabelsFieldMappingRule()));
        }
        return maps;
    }

    /**
     * Create new test plan.
     *
     * @param testPlanFields test plan object to be created
     * @return new test plan info
     */
    public Map<String, Object> createTestPlan(Map<String, Object> testPlanFields) {
        // Mutates the caller's map, so a new plan always starts unarchived whatever the caller
        // sent.
        testPlanFields.put("archived", false);

        // This check runs before the key is generated, so a request without a project consumes no
        // key.
        if (!testPlanFields.containsKey("projectId")) {
            throw new IllegalStateException("It is not possible to create a test plan without porjectId.");
        }
        // Keys are numbered per project. The (int) cast needs projectId to be an Integer, and any
        // other type throws ClassCastException.
        testPlanFields.put("key", keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_PLAN, (int) testPlanFields.get("projectId")));
        // The mapper returns the entity it built, and that entity's generated ID and key are
        // returned to the caller.
        TestPlanEntity testPlanEntity = dtoMapper.mapFields(TestPlanEntity.class, testPlanFields,
                new FieldMappingRule[] {new LabelsFieldMappingRule()});

        // Anonymous HashMap subclass (double-brace initialisation) holding only id and key.
        return new HashMap<String, Object>() {
            {
                put("id", testPlanEntity.getID());
                put("key", testPlanEntity.getKey());
            }
        };
    }

    /**
     * Update test plan information.
     *
     * @param testPlanFields test plan updated object
     */
    public void updateTestPlan(Map<String, Object> testPlanFields) {
        testPlanFields.remove("key"); // not allow to change key
        testPlanFields.remove("archived"); // not allow to change the archived status on edit process

        // Besides labels, the two override rules rewrite the plan's trace links to test runs and
        // to issues, using traceLinkService and traceLinkTypeDAO.
        FieldMappingRule[] fieldMappingRules = new FieldMappingRule[] {
                new LabelsFieldMappingRule(),
                new TestPlanTestRunTraceLinksOverrideFieldMappingRule(traceLinkService, traceLinkTypeDAO),
                new TestPlanIssueTraceLinksOverrideFieldMappingRule(traceLinkService, traceLinkTypeDAO)
        };

        dtoMapper.mapFields(TestPlanEntity.class, testPlanFields, fieldMappingRules);
    }

    /**
     * Update a list of test plans information.
     *
     * @param testPlanFields test plans updated object
     */
    public void updateTestPlans(List<Map<String, Object>> testPlanFields) {
        // Each map is updated in list order through the same path as a single update, so each one
        // loses its key and archived entries.
        for (Map<String, Object> fields : testPlanFields) {
            updateTestPlan(fields);
        }
    }

    /**
     * Delete given test plans.
     *
     * @param ids test plans id to be deleted
     */
    public void deleteTestPlans(List<Integer> ids) {
        // Builds one placeholder per id, e.g. ids [4, 7] give "?, ?" and the clause "ID IN (?,
        // ?)".
        String queryPlaceholder = Joiner.on(", ")
                .join(Iterables.transform(ids, Functions.constant("?")));

        TestPlanEntity[] testPlanEntities = activeObjects.find(TestPlanEntity.class,
                Query.select().where("ID IN (" + queryPlaceholder + ")", ids.toArray()));
        // The find returns distinct rows, so any missing id, or a duplicated id such as [4, 4],
        // makes the counts differ. This throws before any plan is archived.
        if (testPlanEntities.length != ids.size()) {
            throw new NotFoundException("Some test plans being deleted were not found.");
        }

        // One handler serves every plan in the batch.
        ChangeHistoryHandler historyHandler = null;
        if (TestPlanEntity.class.isAnnotationPresent(SaveHistory.class)) {
            historyHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ARCHIVE);
        }

        for (TestPlanEntity testPlanEntity : testPlanEntities) {
            if (historyHandler != null) {
                // History is saved before the archived flag changes, within the same loop pass for
                // each plan.
                historyHandler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_PLAN,
                        userManager.getRemoteUser().getUserKey().toString(), testPlanEntity);
            }
            // Soft delete: the row stays, and it drops out of getAllTestPlans and findTestPlans
            // through their ARCHIVED = false filters.
            testPlanEntity.setArchived(true);
            testPlanEntity.save();
        }
    }

    private EntityMapper createEntityMapper(String fields) {
        EntityMapper entityMapper = new EntityMapper();
        // A null or empty fields string leaves the mapper unfiltered.
        if (fields != null && !fields.isEmpty()) {
            entityMapper.filter(new FieldMatcher(fields));
        }
        return entityMapper;
    }

    private TestPlanEntity[] getTestPlanEntitiesByIdOrKey(List<String> idsOrKeys) {
        // Returns early without a query, so callers get an empty array rather than an error.
        if (idsOrKeys.isEmpty()) {
            return new TestPlanEntity[0];
        }

        // Results come back sorted by name, with id breaking ties.
        Query query = Query.select().order("NAME, ID");

        // Only the first entry is tested. For ["12", "TP-3"] the list is treated as ids, and
        // converting "TP-3" throws NumberFormatException when the lazy transformed list is read.
        if (hasIdFormat(idsOrKeys.get(0))) {
            List<Integer> idList = Lists.transform(idsOrKeys, new Function<String, Integer>() {
                @Override
                @Nullable
                public Integer apply(@Nullable String input) {
                    return Integer.valueOf(input);
                }
            });

            return QueryUtils.findUsingPartition(this.activeObjects, TestPlanEntity.class, "ID", idList, query);
        } else {
            return QueryUtils.findUsingPartition(this.activeObjects, TestPlanEntity.class, "KEY", idsOrKeys, query);
        }
    }

    private boolean hasIdFormat(String idOrKey) {
        // matches() needs the whole string to be digits: "007" passes, while "", "-1" and "12a" do
        // not.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(idOrKey);
        return matcher.matches();
    }

    private TestPlanEntity getTestPlanEntityByIdOrKey(String idOrKey) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(idOrKey);
        // Digit-only input is taken as an id. A digit string beyond the int range makes parseInt
        // throw NumberFormatException.
        if (matcher.matches()) {
            return getTestPlanEntity(Integer.parseInt(idOrKey));
        }

        // A key lookup that matches nothing throws NotFoundException; if several plans share the
        // key, the first row returned wins.
        TestPlanEntity[] testPlanEntities = activeObjects.find(TestPlanEntity.class,
                Query.select().where("KEY = ?", idOrKey));
        if (testPlanEntities.length == 0) {
            throw new NotFoundException("Test plan not found with key " + idOrKey);
        }

        return testPlanEntities[0];
    }

    private TestPlanEntity getTestPlanEntity(int id) {
        // ActiveObjects returns null for an absent id, which becomes NotFoundException here.
        TestPlanEntity testPlanEntity = activeObjects.get(TestPlanEntity.class, id);
        if (testPlanEntity == null) {
            throw new NotFoundException("Test plan not found with id " + id);
        }
        return testPlanEntity;
    }

    public Map<String, Object> findTestPlans(List<Integer> projectIds, String name, String fields) {
        // Selects only ID and NAME, under the alias testPlan that every later condition uses to
        // name its columns.
        Query simpleQuery = Query.select("ID,NAME").from(TestPlanEntity.class).alias(TestPlanEntity.class, "testPlan");
        // An empty project list adds no project condition, so plans from every project are
        // searched.
        if (!projectIds.isEmpty()) {
            simpleQuery = simpleQuery
                    .where("testPlan.PROJECT_ID IN (" + QueryUtils.queryPlaceholder(projectIds) + ")", projectIds.toArray());
        }
        simpleQuery = QueryUtils.addWhere(simpleQuery, "testPlan.ARCHIVED = ?", new Object[] {false});

        // Counted before ordering and LIMIT are added, so "total" reports every match while at
        // most 50 plans are returned.
        final int totalCount = activeObjects.count(TestPlanEntity.class, createSteroidedQuery(name, simpleQuery));

        simpleQuery = simpleQuery
                .order("CREATED_ON DESC")
                .limit(TEST_PLAN_LIMIT);

        // The name filter is rebuilt on the limited, ordered query, so the count and the page use
        // the same conditions.
        final TestPlanEntity[] testPlanEntities = activeObjects.find(TestPlanEntity.class,
                createSteroidedQuery(name, simpleQuery));

        return new HashMap<String, Object>() {
            {
                put("total", totalCount);
                put("testPlans", new EntityMapper()
                        .filter(fields == null ? null : new FieldMatcher(fields))
                        .mapAll(testPlanEntities));
            }
        };
    }

    /**
     * Wraps the base query and, given a non-empty name, matches it against either the plan name or
     * its key.
     */
    private SteroidedQuery createSteroidedQuery(String name, Query simpleQuery) {
        SteroidedQuery steroidedQuery = new SteroidedQuery(simpleQuery);

        // add specific query filters
        if (name != null && !name.isEmpty()) {
            steroidedQuery.whereFieldLikeOrLike("testPlan.NAME", "testPlan.KEY", name);
        }
        return steroidedQuery;
    }
}

/*
 * Reads, creates, updates, versions and archives test cases stored through ActiveObjects, and
 * returns them as field maps filtered by a comma-separated field list. Reads build an
 * ActiveObjects Query, run it, and pass the entities through an EntityMapper together with field
 * mapping rules that fill in labels, links, scripts and test data. Writes go the other way:
 * incoming field maps are validated first, then given defaults or stripped of protected keys, and
 * then written by the DTOMapper. Keys for new test cases are reserved from the key generator
 * before any validation runs. Attachments, archiving and version changes can also write change
 * history entries tied to the current remote user.
 */
package com.briledex.testmanager.service;

import com.zaldaria.tm4j.automation.exception.InvalidBDDScriptException;
import com.zaldaria.tm4j.automation.transformer.FeatureFileContentBuilder;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.dao.FolderTreeDAO;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.rule.CustomFieldValuesFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.FolderFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FolderFullNameFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.IssueLinksMappingRule;
import com.briledex.testmanager.model.mapper.rule.LabelsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.PageLinksMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestCaseFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestCaseParameterFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestDataFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestResultIssueLinksMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestResultTestRunMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestScriptFieldMappingRule;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.service.aokql.KqlQueryFactory;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.ServiceResult;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.validation.ValidationResult;
import com.briledex.testmanager.utils.EntityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.collections.map.HashedMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that backs TestCaseService; each public method works on ActiveObjects entities
 * and hands plain maps or ServiceResults back to its caller.
 */
@Component
@Transactional
public class ActiveObjectsTestCaseService implements TestCaseService {

    private final ActiveObjects activeObjects;
    private final DTOMapper<TestCaseEntity, Integer> dtoMapper;
    /**
     * Fields that every EntityMapper built by createEntityMapper rejects, whatever field list the
     * caller asks for.
     */
    private final FieldMatcher defaultRejectedFields;
    private final UserManager userManager;
    private final KeyGeneratorService keyGeneratorService;
    private final FolderTreeDAO folderTreeDAO;
    private final IssueManager issueManager;
    private final KqlQueryFactory kqlQueryFactory;
    private final FullStepsBuilder fullStepsBuilder;
    private final TraceLinkService traceLinkService;
    private final TestCaseDAO testCaseDAO;
    private final TraceLinksDAO traceLinksDAO;
    private final TestDataService testDataService;
    private final CommonServices commonServices;

    @Autowired
    public ActiveObjectsTestCaseService(@ComponentImport ActiveObjects activeObjects,
            DTOMapper<TestCaseEntity, Integer> dtoMapper, @ComponentImport("salUserManager") UserManager userManager,
            KeyGeneratorService keyGeneratorService, FolderTreeDAO folderTreeDAO,
            @ComponentImport IssueManager issueManager, KqlQueryFactory kqlQueryFactory,
            TestDataService testDataService, FullStepsBuilder fullStepsBuilder,
            TraceLinksDAO traceLinksDAO, TraceLinkService traceLinkService,
            CommonServices commonServices) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        this.userManager = userManager;
        this.keyGeneratorService = keyGeneratorService;
        this.folderTreeDAO = folderTreeDAO;
        this.issueManager = issueManager;
        this.kqlQueryFactory = kqlQueryFactory;
        this.fullStepsBuilder = fullStepsBuilder;
        this.traceLinkService = traceLinkService;
        this.commonServices = commonServices;
        // Parsed once here and shared by every mapper, so test results and the status and priority
        // groups never appear in mapped output.
        this.defaultRejectedFields = new FieldMatcher("testResults,status.group,priority.group");
        this.traceLinksDAO = traceLinksDAO;
        // The DAO is built here on the same ActiveObjects instance rather than injected, so its
        // lookups use the same store as this service.
        this.testCaseDAO = new TestCaseDAO(activeObjects);
        this.testDataService = testDataService;
    }

    @Override
    public Map<String, Object> getAllTestCases(int projectId, String fields, String query, Integer folderId,
            Integer offset, Integer limit, String callbackUrl, String excludedIds, boolean fullSteps,
            boolean archived) {
        // Only IDs are selected, and the alias "testCase" is what the later where clauses and the
        // ordering refer to.
        Query aoQuery = Query.select("ID").from(TestCaseEntity.class).alias(TestCaseEntity.class, "testCase");

        //Where project_id and, optionally, folder_id
        if (folderId != null) {
            // The folder filter covers the whole subtree: the IDs of every child folder under
            // folderId within the project feed the FOLDER_ID IN clause.
            List<Integer> folderIds = folderTreeDAO.getAllChildrenFolderIds(folderId, (long) projectId);
            aoQuery = aoQuery.where("testCase.PROJECT_ID = ? AND testCase.ARCHIVED = ?", projectId, archived);
            aoQuery = QueryUtils.addInClause(aoQuery, "FOLDER_ID", folderIds);
        } else {
            // With no folder, every test case of the project that has the requested archived flag
            // is a candidate.
            aoQuery = aoQuery.where("testCase.PROJECT_ID = ? AND testCase.ARCHIVED = ?", projectId, archived);
        }

        //Exclude ids in excludedIds
        if (excludedIds != null && !excludedIds.isEmpty()) {
            // Ids are bound as parameters instead of being concatenated into the SQL
            List<Integer> excludedIdList = Arrays.stream(excludedIds.split(",")).map(String::trim)
                    .filter(id -> !id.isEmpty()).map(Integer::valueOf).collect(Collectors.toList());
            // Blank entries are dropped before this check, so an input such as "3, ,7" yields the
            // IDs [3, 7], while "," yields an empty list and adds no clause. A non-numeric entry
            // makes Integer.valueOf throw NumberFormatException before any query runs.
            if (!excludedIdList.isEmpty()) {
                // The return value of addWhere is not reassigned here, so the condition reaches
                // the query only through the object passed in.
                QueryUtils.addWhere(aoQuery, "testCase.ID NOT IN (" + QueryUtils.queryPlaceholder(excludedIdList) + ")",
                        QueryUtils.toParameterArray(excludedIdList));
            }
        }

        // Restricts results to the latest version of each test case, so older versions sharing a
        // key are not listed or counted.
        addLatestVersionWhere(aoQuery);

        //Total count
        Integer totalCount = activeObjects.count(TestCaseEntity.class, aoQuery);

        //Query with filters
        SteroidedQuery finalQuery;
        // Stays null when no KQL query is given, and the result map then leaves out the
        // filteredCount key.
        Integer filteredCount;

        if (query != null && !query.isEmpty()) {
            // The KQL text is parsed and applied on top of the base query, so filteredCount is
            // never larger than totalCount. For example, with 25 matching cases, a query matching
            // 10, offset 0 and limit 5, the result holds totalCount 25, filteredCount 10 and five
            // test cases.
            finalQuery = kqlQueryFactory.create(query).parse().build(new SteroidedQuery(aoQuery));
            //Filtered count
            filteredCount = activeObjects.count(TestCaseEntity.class, finalQuery);
        } else {
            finalQuery = new SteroidedQuery(aoQuery);
            filteredCount = null;
        }

        // Ordering is case-insensitive on the name, with the ID as a tiebreak, which keeps pages
        // stable across calls. Offset and limit apply only to this fetch, not to the counts above.
        TestCaseEntity[] testCaseEntities = activeObjects.find(TestCaseEntity.class, applyOffsetAndLimit(finalQuery.orderByLower("testCase.NAME", "testCase.ID"), offset, limit));

        EntityMapper entityMapper = createEntityMapper(fields);
        // The labels and page links rules receive the whole page of entities at once, while the
        // script and test data rules are created fresh for each entity in the loop.
        LabelsFieldMappingRule labelsFieldMappingRule = new LabelsFieldMappingRule(testCaseEntities, activeObjects);
        PageLinksMappingRule pageLinksMappingRule = new PageLinksMappingRule(testCaseEntities, activeObjects, callbackUrl);

        List<Map<String, Object>> maps = new ArrayList<>();
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            maps.add(entityMapper.mapFields(testCaseEntity, new TestScriptFieldMappingRule(fullSteps, fullStepsBuilder), pageLinksMappingRule, labelsFieldMappingRule, new TestDataFieldMappingRule()));
        }

        // Anonymous HashMap subclass filled in its initializer; totalCount and testCases are
        // always present.
        return new HashMap<String, Object>() {
            {
                put("totalCount", totalCount);
                if (query != null && !query.isEmpty()) {
                    put("filteredCount", filteredCount);
                }
                put("testCases", maps);
            }
        };
    }

    /**
     * Uses an unqualified LATEST_VERSION column and depends on QueryUtils.addWhere changing the
     * query it is given, since nothing is returned.
     */
    private void addLatestVersionWhere(Query aoQuery) {
        QueryUtils.addWhere(aoQuery, "LATEST_VERSION = ?", new Object[] { true });
    }

    @Override
    public List<Map<String, Object>> getTestCases(List<String> idsOrKeys, String fields, final boolean fullSteps,
            final boolean fullFolderPath, final String callbackUrl) {
        // The order of the entities comes from the lookup query (name, then ID), not from the
        // order of idsOrKeys.
        final TestCaseEntity[] testCaseEntities = getTestCaseEntitiesByIdOrKey(idsOrKeys);

        List<FieldMappingRule> mappingRules = new ArrayList<FieldMappingRule>() {
            {
                add(new TestScriptFieldMappingRule(fullSteps, fullStepsBuilder));
                add(new IssueLinksMappingRule(testCaseEntities, activeObjects));
                add(new PageLinksMappingRule(testCaseEntities, activeObjects, callbackUrl));
                add(new LabelsFieldMappingRule(testCaseEntities, activeObjects));
                add(new TestDataFieldMappingRule());
                // The full folder path rule is added only on request, so by default the folder
                // information comes from the other rules alone.
                if (fullFolderPath) {
                    add(new FolderFieldMappingRule());
                }
            }
        };

        // Sized array so toArray fills and returns it directly; it is passed to mapAll as varargs.
        FieldMappingRule[] rules = new FieldMappingRule[mappingRules.size()];
        return createEntityMapper(fields).mapAll(testCaseEntities, mappingRules.toArray(rules));
    }

    @Override
    public List<Map<String, Object>> getTestCasesByIds(List<Integer> ids, String fields) {
        // Every ID is bound as a parameter through matching placeholders; duplicate IDs still
        // match each entity only once.
        Query query = Query.select().where("ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", QueryUtils.toParameterArray(ids));
        TestCaseEntity[] testCases = activeObjects.find(TestCaseEntity.class, query);
        EntityMapper entityMapper = createEntityMapper(fields);
        // The custom field values rule is given two functions: one reads the owning test case ID
        // from a value, and one loads every CustomFieldValueEntity whose TEST_CASE_ID is in a
        // given set of test case IDs.
        FieldMappingRule[] fieldMappingRules = {
                new LabelsFieldMappingRule(testCases, activeObjects),
                new CustomFieldValuesFieldMappingRule(testCases,
                        cfv -> cfv.getTestCase().getID(),
                        testCaseIds -> activeObjects.find(CustomFieldValueEntity.class,
                                QueryUtils.addInClause(Query.select(), "TEST_CASE_ID", testCaseIds)))
        };
        return entityMapper.mapAll(testCases, fieldMappingRules);
    }

    @Override
    public Map<String, Object> getTestCase(String idOrKey, String fields, boolean fullSteps) {
        // A numeric-looking argument or a key is resolved by the DAO; the rules below then map
        // that single entity.
        TestCaseEntity testCaseEntity = testCaseDAO.getTestCaseEntityByIdOrKey(idOrKey);
        FieldMappingRule[] fieldMappingRules = {
                new TestScriptFieldMappingRule(fullSteps, fullStepsBuilder),
                new LabelsFieldMappingRule(),
                new FolderFullNameFieldMappingRule(true),
                new TestDataFieldMappingRule(),
                new TestCaseParameterFieldMappingRule()
        };
        return createEntityMapper(fields).mapFields(testCaseEntity, fieldMappingRules);
    }

    @Override
    public Map<String, Object> getTestResults(int id, String fields, Integer offset, Integer limit) {
        TestCaseEntity testCaseEntity = testCaseDAO.getTestCaseById(id);
        // Results are gathered across all versions sharing the key; for example, versions with IDs
        // 4 and 9 give TEST_CASE_ID IN (4, 9).
        TestCaseEntity[] testCaseEntities = testCaseDAO.getAllVersions(testCaseEntity.getKey());
        List<Integer> testCaseIds = Arrays.asList(testCaseEntities).stream().map(Entity::getID).collect(Collectors.toList());
        Query query = Query.select().from(TestResultEntity.class);
        query = QueryUtils.addInClause(query, "TEST_CASE_ID", testCaseIds);
        // The count is taken before paging, so totalCount reports every result across the
        // versions.
        Integer totalCount = activeObjects.count(TestResultEntity.class, query);

        TestResultEntity[] testResultEntities;
        // Paging and newest-first ordering by ID happen only when both offset and limit are given;
        // if either is null, every result is returned in no set order.
        if (limit != null && offset != null) {
            testResultEntities = activeObjects.find(TestResultEntity.class,
                    applyOffsetAndLimit(query, offset, limit).order("ID DESC"));
        } else {
            testResultEntities = activeObjects.find(TestResultEntity.class, query);
        }
        FieldMappingRule[] fieldMappingRules = {
                new TestResultIssueLinksMappingRule(activeObjects, issueManager, testCaseEntity.getKey()),
                new TestResultTestRunMappingRule(activeObjects, testCaseEntity.getKey()),
                new TestCaseFieldMappingRule(Arrays.asList(testResultEntities), "id,majorVersion", activeObjects, null)
        };
        List<Map<String, Object>> results = createEntityMapper(fields).mapAll(testResultEntities, fieldMappingRules);
        // Uses commons-collections HashedMap, which is still a Map for the caller.
        return new HashedMap() {
            {
                put("totalCount", totalCount);
                put("data", results);
            }
        };
    }

    @Override
    public List<Map<String, Object>> getIssueLinks(int testCaseId, String fields) {
        Query query = Query.select().where("TEST_CASE_ID = ?", testCaseId);
        IssueLinkEntity[] issueLinkEntities = activeObjects.find(IssueLinkEntity.class, query);
        return createEntityMapper(fields).mapAll(issueLinkEntities);
    }

    @Override
    public Map<String, Object> attachFileToTestCase(String idOrKey, AttachmentWriter attachmentWriter,
            String attachmentFields) {
        TestCaseEntity testCaseEntity = testCaseDAO.getTestCaseEntityByIdOrKey(idOrKey);
        // The attachment is persisted under the test case's project first and linked to the test
        // case afterwards, so the second save stores that link.
        AttachmentEntity attachmentEntity = attachmentWriter.persist(testCaseEntity.getProjectId());
        attachmentEntity.setTestCase(testCaseEntity);
        attachmentEntity.save();
        // History is written only when TestCaseEntity carries SaveHistory; the attachment name is
        // recorded as the new value, with no old value.
        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);
            handler.addNewHistoryItem("ATTACHMENT", null, attachmentEntity.getName());
            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE,
                    userManager.getRemoteUser().getUserKey().toString(), testCaseEntity);
        }
        // A null field list means no filter, so every attachment field is mapped; unlike
        // createEntityMapper, no default rejections apply here.
        return new EntityMapper().filter(attachmentFields == null ?
                null :
                new FieldMatcher(attachmentFields)).mapFields(attachmentEntity);
    }

    @Override
    public List<Map<String, Object>> getTestCaseHistory(int id) {
        // Only entries whose source is TEST_CASE and whose source ID matches are returned, newest
        // first by HISTORY_DATE.
        ChangeHistoryEntity[] changeHistories = activeObjects.find(ChangeHistoryEntity.class,
                Query.select().where("SOURCE = ? AND SOURCE_ID = ?", ChangeHistoryEntity.HistorySource.TEST_CASE, id)
                        .order("HISTORY_DATE DESC"));

        return new EntityMapper().mapAll(changeHistories);
    }

    @Override
    public Map<String, Object> createNewVersion(Integer id) {
        TestCaseEntity testCase = activeObjects.get(TestCaseEntity.class, id);
        TestCaseVersionBuilder builder = new TestCaseVersionBuilder(activeObjects, testCase);
        // The new version is attributed to the current remote user's key; the builder holds the
        // resulting entity until getResult is called.
        builder.buildNewVersion(userManager.getRemoteUser().getUserKey().toString());

        TestCaseEntity newVersion = builder.getResult();
        return new HashMap<String, Object>() {
            {
                put("id", newVersion.getID());
                put("key", newVersion.getKey());
            }
        };
    }

    @Override
    public List<Map<String, Object>> getAllTestCaseVersions(String key, String fields) {
        TestCaseEntity[] allVersions = testCaseDAO.getAllVersions(key);
        return createEntityMapper(fields).mapAll(allVersions);
    }

    @Override
    public ServiceResult<Map<String, Object>> createTestCase(Map<String, Object> testCaseFields) {
        // Reserves exactly one key for the project named in the fields, then creates with that
        // key.
        return createTestCaseWithKey(testCaseFields, getNextTestCaseId(testCaseFields, 1)[0]);

    }

    @Override
    public List<Map<String, Object>> createTestCases(List<Map<String, Object>> testCasesFields) {
        ArrayList<Map<String, Object>> createdIds = new ArrayList<>();
        // Keys for the whole batch are reserved in one call using the projectId of the first map,
        // then handed out in list order. An empty list fails on get(0) with
        // IndexOutOfBoundsException.
        Iterator<String> keyIterator = Arrays.asList(getNextTestCaseId(testCasesFields.get(0), testCasesFields.size())).iterator();
        for (Map<String, Object> testCaseFields : testCasesFields) {
            // Only each ServiceResult's result is kept, so validation messages from individual
            // creations are not returned to the caller.
            createdIds.add(createTestCaseWithKey(testCaseFields, keyIterator.next()).getResult());
        }
        return createdIds;
    }

    @Override
    public ServiceResult updateTestCase(Map<String, Object> testCaseFields) {
        // The id must be present as a key; its value is then cast to Integer, so a value of
        // another type fails with ClassCastException.
        if (!testCaseFields.containsKey("id")) {
            throw new IllegalStateException("It is not possible to update a test case with null id.");
        }

        ValidationResult validationResult = new ValidationResult();
        validateCallToTestsCircularDependency(testCaseFields, validationResult);

        TestCaseEntity testCaseEntity = activeObjects.get(TestCaseEntity.class, (Integer)testCaseFields.get("id"));

        String testCaseName;
        // When the update does not rename the test case, the stored name is used so the BDD script
        // is still checked against the name it will have.
        if (testCaseFields.containsKey("name")) {
            testCaseName = (String) testCaseFields.get("name");
        } else {
            testCaseName = testCaseEntity.getName();
        }

        validateBDDScript(testCaseFields, testCaseEntity.getKey(), testCaseName, validationResult);

        // Validation errors return before anything is written, so a failed update leaves the
        // entity and its trace links untouched.
        if (validationResult.hasError()) {
            return new ServiceResult<>(validationResult);
        }

        // Key and archived state cannot be changed through an update; archiving goes through
        // deleteTestCases.
        testCaseFields.remove("key");
        testCaseFields.remove("archived");

        // Old trace links must be removed before mapping, because afterwards the entity would
        // already hold the new link set and the old links could no longer be found.
        deletePreviousTraceLinks(testCaseFields);

        dtoMapper.mapFields(TestCaseEntity.class, testCaseFields, new TestScriptFieldMappingRule(),
                new LabelsFieldMappingRule(), new TestDataFieldMappingRule(testDataService));

        // Runs after mapping so trace links are built from the links the update just stored.
        createNewTraceLinks(testCaseFields);

        return new ServiceResult<>(validationResult);
    }

    private void createNewTraceLinks(Map<String, Object> testCaseFields) {
        // The entity is read again by ID so that it reflects the links written by the DTOMapper.
        TestCaseEntity testCaseEntity = this.getTestCaseById((Integer) testCaseFields.get("id"));

        if (testCaseFields.get("issueLinks") != null) {
            this.traceLinksDAO.createAllTraceLinksForIssueLinks(testCaseEntity.getIssueLinks());
        }

        if (testCaseFields.get("confluencePageLinks") != null) {
            this.traceLinksDAO.createAllTraceLinksForConfluencePageLinks(testCaseEntity.getConfluencePageLinks());
        }
    }

    private void deletePreviousTraceLinks(Map<String, Object> testCaseFields) {
        // Only the coverage links built from the kind of link the update carries are deleted;
        // createNewTraceLinks rebuilds the same kinds.
        TestCaseEntity previousUpdateTestCaseEntity = this.getTestCaseById((Integer) testCaseFields.get("id"));
        // A link kind absent from the update keeps its existing trace links, since it is also
        // skipped by createNewTraceLinks.
        if (testCaseFields.get("issueLinks") != null) {
            this.traceLinksDAO.deleteAllTraceLinksForIssueLinks(previousUpdateTestCaseEntity.getIssueLinks());
        }
        if (testCaseFields.get("confluencePageLinks") != null) {
            this.traceLinksDAO.deleteAllTraceLinksForConfluencePageLinks(previousUpdateTestCaseEntity.getConfluencePageLinks());
        }
    }

    /**
     * Plain primary-key lookup through ActiveObjects, used by the trace link helpers.
     */
    private TestCaseEntity getTestCaseById(Integer testCaseId) {
        return this.activeObjects.get(TestCaseEntity.class, testCaseId);
    }

    /**
     * Adds a message to the shared ValidationResult instead of throwing, so updateTestCase can
     * collect it with the BDD script check.
     */
    private void validateCallToTestsCircularDependency(Map<String, Object> testCaseFields, ValidationResult validationResult) {
        TestCaseCallToTestsService testCaseCallToTestsService = new TestCaseCallToTestsService(this.activeObjects);

        if (testCaseCallToTestsService.hasCircularDependency(testCaseFields)) {
            // This message makes hasError true, which stops the update before any write.
            validationResult.addCustomMessage("Cannot update testCase: there is a circular dependency on the callToTests");
        }
    }

    /**
     * Each map goes through the full updateTestCase path; ServiceResults carrying validation
     * errors are discarded, so an invalid entry is skipped quietly while the others are still
     * saved.
     */
    @Override
    public void updateTestCases(List<Map<String, Object>> testCasesFields) {
        for (Map<String, Object> testCaseFields : testCasesFields) {
            updateTestCase(testCaseFields);
        }
    }

    @Override
    public void deleteTestCases(List<Integer> ids) {
        TestCaseEntity[] testCaseEntities = QueryUtils.findUsingPartition(activeObjects, TestCaseEntity.class, "ID", ids);
        // The count check runs before any change, so a single unknown ID stops the whole batch
        // with no test case archived; duplicate IDs in the list also make the counts differ.
        if (testCaseEntities.length != ids.size()) {
            throw new NotFoundException("Some test cases being deleted were not found.");
        }
        // One handler of type ARCHIVE is reused to save a history entry for each test case.
        ChangeHistoryHandler historyHandler = null;
        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            historyHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ARCHIVE);
        }
        for (TestCaseEntity testCaseEntity : testCaseEntities) {
            if (historyHandler != null) {
                historyHandler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE,
                        userManager.getRemoteUser().getUserKey().toString(), testCaseEntity);
            }
            // Deletion is a soft delete: the row stays and is only marked archived.
            testCaseEntity.setArchived(true);
            testCaseEntity.save();
        }
    }

    /**
     * Each bound is applied only when non-null, so passing both as null returns the query
     * unchanged.
     */
    private Query applyOffsetAndLimit(Query query, Integer offset, Integer limit) {
        if (offset != null) {
            query = query.offset(offset);
        }
        if (limit != null) {
            query = query.limit(limit);
        }
        return query;
    }

    private TestCaseEntity[] getTestCaseEntitiesByIdOrKey(List<String> idsOrKeys) {
        // An empty list returns at once without querying.
        if (idsOrKeys.isEmpty()) {
            return new TestCaseEntity[0];
        }
        Query query = Query.select().order("NAME, ID");
        // The format of the first element decides how the whole list is read, so a mix of IDs and
        // keys is handled wrongly for the elements of the other kind.
        if (EntityUtils.hasIdFormat(idsOrKeys.get(0))) {
            // Lists.transform gives a lazy view, so a non-numeric later element only throws
            // NumberFormatException when the partition lookup reads it.
            List<Integer> idList = Lists.transform(idsOrKeys, new Function<String, Integer>() {
                @Nullable
                @Override
                public Integer apply(@Nullable String input) {
                    return Integer.valueOf(input);
                }
            });
            return QueryUtils.findUsingPartition(activeObjects, TestCaseEntity.class, "ID", idList, query);
        } else {
            // Looking up by key is limited to latest versions, so each key yields its newest
            // version only; looking up by ID can return any version.
            return QueryUtils.findUsingPartitionWithWhereClause(activeObjects, TestCaseEntity.class, "KEY", idsOrKeys, query, "LATEST_VERSION = ?", true);
        }
    }

    private EntityMapper createEntityMapper(String fields) {
        // Default rejections always apply, and a non-empty field list narrows the output further;
        // null or empty fields map every field except the rejected ones.
        EntityMapper entityMapper = new EntityMapper().reject(defaultRejectedFields);
        if (fields != null && !fields.isEmpty()) {
            entityMapper.filter(new FieldMatcher(fields));
        }
        return entityMapper;
    }

    private String[] getNextTestCaseId(Map<String, Object> testCaseFields, int count) {
        // Key generation is per project, so a missing projectId is refused before any key is
        // reserved.
        if (!testCaseFields.containsKey("projectId")) {
            throw new IllegalStateException("It is not possible to create a test case without projectId.");
        }
        // Returns count keys of type TEST_CASE for the project, for example three keys when three
        // test cases are created in one batch.
        return keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_CASE, (Integer) testCaseFields.get("projectId"), count);
    }

    private ServiceResult<Map<String, Object>> createTestCaseWithKey(Map<String, Object> testCaseFields, final String key) {

        ValidationResult validationResult = new ValidationResult();

        // The BDD script is validated with the reserved key, and before defaults are filled in;
        // the key stays reserved even when validation fails.
        validateBDDScript(testCaseFields, key, (String) testCaseFields.get("name"), validationResult);

        if (validationResult.hasError()) {
            return new ServiceResult<>(validationResult);
        }

        // Defaults are added to the caller's map in place, so the caller sees the added keys
        // afterwards.
        populateDefaultTestCaseValues(testCaseFields, key);

        TestCaseEntity testCaseEntity = dtoMapper
                .mapFields(TestCaseEntity.class, testCaseFields, new TestScriptFieldMappingRule(),
                        new LabelsFieldMappingRule(), new TestDataFieldMappingRule(testDataService));

        // Trace links of the newly created entity are copied to the legacy link storage so that
        // both stores agree.
        traceLinkService.syncAllTraceLinksToLegacy(testCaseEntity.getTraceLinks());

        HashMap<String, Object> testCaseMap = new HashMap<String, Object>() {
            {
                put("id", testCaseEntity.getID());
                put("key", testCaseEntity.getKey());
                put("majorVersion", testCaseEntity.getMajorVersion());
                put("latestVersion", testCaseEntity.getLatestVersion());
            }
        };

        return new ServiceResult<>(validationResult, testCaseMap);
    }

    private void validateBDDScript(Map<String, Object> testCaseFields, String key, String name,
            ValidationResult validationResult) {
        // Unchecked casts: testScript and bddScript must be maps, and text must be a String, or a
        // ClassCastException escapes.
        Map<String, Object> testScript = (Map<String, Object>) testCaseFields.get("testScript");
        if (testScript != null && testScript.containsKey("bddScript")) {
            Map<String, Object> bddScript = (Map<String, Object>) testScript.get("bddScript");
            try {
                // Only the build's success matters; the generated feature content is thrown away.
                new FeatureFileContentBuilder().build(name, key, (String) bddScript.get("text"));
            } catch (InvalidBDDScriptException e) {
                // Only a message key is recorded, not the parser's detail, so callers see one
                // generic error.
                validationResult.addCustomMessage("bddScriptInvalid");
            }
        }
    }

    private void populateDefaultTestCaseValues(Map<String, Object> testCaseFields, String key){
        // These four values are always overwritten, so a new test case is never archived, always
        // latest, and starts at major version 1 with the reserved key.
        testCaseFields.put("archived", false);
        testCaseFields.put("key", key);
        testCaseFields.put("latestVersion", true);
        testCaseFields.put("majorVersion", 1);
        // putIfAbsent evaluates its argument first, so the default priority and status are always
        // looked up even when the caller supplies them.
        testCaseFields.putIfAbsent("priorityId",
                commonServices.getDefaultTestCasePriority((Integer) testCaseFields.get("projectId")).getID());

        testCaseFields.putIfAbsent("statusId",
                commonServices.getDefaultTestCaseStatus((Integer) testCaseFields.get("projectId")).getID());

        // A test case created without a script gets an empty plain-text script instead of none.
        testCaseFields.putIfAbsent("testScript", getDefaultTestScript());
    }

    /**
     * Builds a new mutable map on each call so that changes to one test case's script never reach
     * another's.
     */
    private Map<String, Object> getDefaultTestScript() {
        return new HashMap<String, Object>() {
            {
                put("plainTextScript", new HashMap<String, Object>() {
                    {
                        put("text", "");
                    }
                });
            }
        };
    }
}

/*
 * Serves test runs stored as Active Objects entities: it reads runs, their items, results, change
 * history and linked Jira issues as field maps, and creates, updates, attaches files to and
 * deletes runs. Reads go through an EntityMapper, optionally narrowed by a FieldMatcher built from
 * a comma-separated fields string, with FieldMappingRule objects that reshape serialized JSON
 * columns and folder names on the way out. Creation generates a key, persists through the DTO
 * mapper, reloads the entity by id, then fills derived counters, result keys, trace links and
 * copied attachments on it in that order. Any lookup "by id or key" treats an all-digit string as
 * a numeric id and anything else as a key.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.dao.FolderTreeDAO;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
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
import com.briledex.testmanager.model.mapper.rule.SerializedJsonFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestCaseFieldMappingRule;
import com.briledex.testmanager.model.rules.TestCaseRules;
import com.briledex.testmanager.model.rules.TestResultRules;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.model.IssueDTO;
import com.briledex.testmanager.service.model.TestResultIssueDTO;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ActiveObjectsTestRunService implements TestRunService {
	/**
	 * Field name written into the change-history item that records a newly attached file.
	 */
	private static final String ATTACHMENT = "ATTACHMENT";
	private final ActiveObjects activeObjects;
	private final DTOMapper<TestRunEntity, Integer> dtoMapper;
	private final TestRunRules testRunRules;
	/**
	 * Rules shared by getAllTestRuns, getTestRun and createTestRun; getTestRuns builds its own
	 * array that adds a custom-field rule.
	 */
	private final FieldMappingRule[] fieldMappingRules;
	private final TestRunItemService testRunItemService;
	private final KeyGeneratorService keyGeneratorService;
	private final FolderTreeDAO folderTreeDAO;
	private final IssueManager issueManager;
	private final TestCaseRules testCaseRules;
	private final TraceLinksDAO traceLinksDAO;
	private final UserManager userManager;
	private final TestResultAttachmentsService testResultAttachmentsService;
	
	@Autowired
	public ActiveObjectsTestRunService(@ComponentImport ActiveObjects activeObjects,
	                                   DTOMapper<TestRunEntity, Integer> dtoMapper,
	                                   TestRunItemService testRunItemService,
	                                   KeyGeneratorService keyGeneratorService,
	                                   @ComponentImport("salUserManager") UserManager userManager,
	                                   FolderTreeDAO folderTreeDAO,
	                                   @ComponentImport IssueManager issueManager,
	                                   TestResultAttachmentsService testResultAttachmentsService) {
		this.activeObjects = activeObjects;
		this.dtoMapper = dtoMapper;
		this.testRunItemService = testRunItemService;
		this.keyGeneratorService = keyGeneratorService;
		this.folderTreeDAO = folderTreeDAO;
		this.issueManager = issueManager;
		this.userManager = userManager;
		this.testResultAttachmentsService = testResultAttachmentsService;
		// The anonymous TypeToken subclasses keep the generic type at runtime, so Gson can rebuild
		// a List<Integer>, List<String> or Map<Integer, Integer> from the stored JSON text.
		this.fieldMappingRules = new FieldMappingRule[]{new SerializedJsonFieldMappingRule<>("environmentIds", new TypeToken<List<Integer>>() {}),
			new SerializedJsonFieldMappingRule<>("userKeys", new TypeToken<List<String>>() {}),
			new SerializedJsonFieldMappingRule<>("testResultStatuses", new TypeToken<Map<Integer, Integer>>() {}),
			new FolderFullNameFieldMappingRule(true)
		};
		// These rule objects are built here from the injected ActiveObjects and UserManager rather
		// than injected themselves.
		this.testRunRules = new TestRunRules(activeObjects, userManager);
		this.testCaseRules = new TestCaseRules(activeObjects);
		// Used in this class only to create the two trace links in createTestRun.
		this.traceLinksDAO = new TraceLinksDAO(activeObjects, null, null);
	}
	
	@Override
	public List<Map<String, Object>> getAllTestRuns(Integer projectId, String issueId, Integer folderId, String fields) {
		Query query = Query.select();
		if (issueId != null) {
			query = query.where("ISSUE_ID = ?", issueId);
		} else {
			query = query.where("PROJECT_ID = ?", projectId);
		}
		if (folderId != null) {
			List<Integer> folderIds = folderTreeDAO.getAllChildrenFolderIds(folderId, projectId.longValue());
			query = QueryUtils.addInClause(query, "FOLDER_ID", folderIds);
		}
		TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class, query);
		
		EntityMapper entityMapper = new EntityMapper();
		// A null or empty fields string leaves the mapper unfiltered, so every field is mapped.
		if (fields != null && !fields.isEmpty()) {
			entityMapper.filter(new FieldMatcher(fields));
		}
		return entityMapper.mapAll(testRunEntities, fieldMappingRules);
	}
	
	/**
	 * Wraps a plain query; a non-empty name matches rows whose NAME or KEY is like it, using the
	 * testRun alias, so the wrapped query must alias the test run table as testRun.
	 */
	private SteroidedQuery createSteroidedQuery(String name, Query simpleQuery) {
		SteroidedQuery steroidedQuery = new SteroidedQuery(simpleQuery);
		if (name != null && !name.isEmpty()) {
			steroidedQuery.whereFieldLikeOrLike("testRun.NAME", "testRun.KEY", name);
		}
		return steroidedQuery;
	}
	
	@Override
	public void updateTestRuns(List<Map<String, Object>> testRunsFields) {
		for (Map<String, Object> testRunFields : testRunsFields) {
			updateTestRun(testRunFields);
		}
	}
	
	@Override
	public void updateTestRun(Map<String, Object> testRunFields) {
		// Remove the key so that it can't be updated
		testRunFields.remove("key");
		
		// Unlike createTestRun, no field mapping rules are passed here, so the fields are written
		// as given.
		dtoMapper.mapFields(TestRunEntity.class, testRunFields);
	}
	
	@Override
	public Map<String, Object> getTestRun(String idOrKey, String fields) {
		if (fields != null && !fields.isEmpty()) {
			TestRunEntity testRunEntity = getTestRunByIdOrKey(idOrKey);
			EntityMapper entityMapper = new EntityMapper();
			entityMapper.filter(new FieldMatcher(fields));
			return entityMapper.mapFields(testRunEntity, fieldMappingRules);
		} else {
			throw new RuntimeException("'fields' param is required");
		}
	}
	
	@Override
	public List<Map<String, Object>> getTestRunItems(int id, String fields, String lastTestResultFields, String callbackUrl) {
		EntityMapper mapper = new EntityMapper();
		TestRunEntity testRun = getTestRun(id);
		if (fields != null && !fields.isEmpty()) {
			mapper.filter(new FieldMatcher(fields));
		}
		// Only null selects the default field list; an empty string is passed to FieldMatcher as
		// it is.
		FieldMatcher lastTestResultFieldMatcher = new FieldMatcher(lastTestResultFields != null ?
		                                                           lastTestResultFields :
		                                                           "id,testResultStatusId,userKey,assignedTo,executionTime,environmentId,testCase(id,key,projectId,name,priorityId,folderId,componentId,majorVersion)");
		EntityMapper lastTestResultMapper = new EntityMapper().filter(lastTestResultFieldMatcher);
		// Keyed by run item id, so the lookup inside the loop below is one map access per item.
		Map<Integer, TestResultEntity> lastTestResultsByTestRunItem = getLastTestResultsByTestRunItem(testRun.getID());
		
		List<Map<String, Object>> mappedEntities = new ArrayList<>();
		TestRunItemEntity[] testRunItems = testRun.getTestRunItems();
		// The test case rule receives every last result up front, together with the nested field
		// list taken from the testCase(...) part of the matcher.
		FieldMappingRule[] lastTestResultFieldRules = new FieldMappingRule[]{
			new TestCaseFieldMappingRule(lastTestResultsByTestRunItem.values(), lastTestResultFieldMatcher.getNestedFields("testCase"), activeObjects,
			                             callbackUrl)
		};
		for (TestRunItemEntity testRunItem : testRunItems) {
			Map<String, Object> mappedTestRunItem = mapper.mapFields(testRunItem);
			mappedTestRunItem.put("$lastTestResult", lastTestResultMapper.mapFields(lastTestResultsByTestRunItem.get(testRunItem.getID()),
			                                                                        lastTestResultFieldRules));
			mappedEntities.add(mappedTestRunItem);
		}
		return mappedEntities;
	}
	
	@Override
	public List<Map<String, Object>> getTestRunChangeHistory(int testRunId) {
		ChangeHistoryEntity[] changeHistories = activeObjects.find(ChangeHistoryEntity.class, Query.select()
		                                                                                           .where("SOURCE = ? AND SOURCE_ID = ?",
		                                                                                                  ChangeHistoryEntity.HistorySource.TEST_RUN,
		                                                                                                  testRunId)
		                                                                                           .order("HISTORY_DATE DESC"));
		return new EntityMapper().mapAll(changeHistories);
	}
	
	@Override
	public List<TestResultIssueDTO> getAllLastResultIssues(int testRunId) {
		final Map<Integer, TestResultIssueDTO> resultsDTO = new HashMap<>();
		
		for (IssueLinkEntity issueLink : loadIssueLinksForLastTestResults(testRunId)) {
			final TestResultIssueDTO resultIssueDTO = getOrCreateTestResultIssueDTO(resultsDTO, issueLink.getTestResult().getID());
			final IssueDTO issueDTO = createIssueDTO(issueLink);
			addIssueToResultIssueDTO(resultIssueDTO, issueDTO);
		}
		for (IssueLinkEntity issueLink : loadIssueLinksForLastScriptResults(testRunId)) {
			final TestResultIssueDTO resultIssueDTO = getOrCreateTestResultIssueDTO(resultsDTO, issueLink.getTestScriptResult().getTestResult().getID());
			final IssueDTO issueDTO = createIssueDTO(issueLink);
			addIssueToResultIssueDTO(resultIssueDTO, issueDTO);
		}
		return new ArrayList<>(resultsDTO.values());
	}
	
	private void addIssueToResultIssueDTO(final TestResultIssueDTO resultIssueDTO, final IssueDTO issueDTO) {
		if (issueDTO != null) {
			resultIssueDTO.issues.add(issueDTO);
		}
	}
	
	/**
	 * Reaches the result through the script result: issue link to TEST_SCRIPT_RESULT_ID, then
	 * script result to TEST_RESULT_ID, keeping only results flagged as last for this run.
	 */
	private IssueLinkEntity[] loadIssueLinksForLastScriptResults(final int testRunId) {
		return activeObjects.find(IssueLinkEntity.class, Query.select()
		                                                      .alias(IssueLinkEntity.class, "issueLink")
		                                                      .alias(TestScriptResultEntity.class, "testScriptResult")
		                                                      .alias(TestResultEntity.class, "testResult")
		                                                      .join(TestScriptResultEntity.class, "issueLink.TEST_SCRIPT_RESULT_ID = testScriptResult.ID")
		                                                      .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID")
		                                                      .where("testResult.TEST_RUN_ID = ? AND testResult.LAST_TEST_RESULT = ?", testRunId, true));
	}
	
	/**
	 * Joins issue links straight to their test result, keeping only results flagged as last for
	 * this run.
	 */
	private IssueLinkEntity[] loadIssueLinksForLastTestResults(final int testRunId) {
		return activeObjects.find(IssueLinkEntity.class, Query.select()
		                                                      .alias(IssueLinkEntity.class, "issueLink")
		                                                      .alias(TestResultEntity.class, "testResult")
		                                                      .join(TestResultEntity.class, "testResult.ID = issueLink.TEST_RESULT_ID")
		                                                      .where("testResult.TEST_RUN_ID = ? AND testResult.LAST_TEST_RESULT = ?", testRunId, true));
	}
	
	/**
	 * Returns the DTO already stored for this result id, or creates and stores one, so repeated
	 * links for one result share a single issue list.
	 */
	private TestResultIssueDTO getOrCreateTestResultIssueDTO(final Map<Integer, TestResultIssueDTO> resultsDTO, final Integer testResultId) {
		TestResultIssueDTO resultIssueDTO = resultsDTO.get(testResultId);
		if (resultIssueDTO == null) {
			resultIssueDTO = new TestResultIssueDTO(testResultId);
			resultsDTO.put(resultIssueDTO.testResultId, resultIssueDTO);
		}
		return resultIssueDTO;
	}
	
	private IssueDTO createIssueDTO(final IssueLinkEntity issueLink) {
		// The stored issue id is a string parsed as a long; a non-numeric value throws
		// NumberFormatException. A null from the issue manager yields null, which
		// addIssueToResultIssueDTO skips.
		final Issue issue = issueManager.getIssueObject(Long.parseLong(issueLink.getIssueId()));
		if (issue != null) {
			return new IssueDTO(issue);
		}
		return null;
	}
	
	@Override
	public List<Map<String, Object>> getTestRuns(List<String> idsOrKeys, String fields) {
		TestRunEntity[] testRunEntities = getTestRunEntitiesByIdOrKey(idsOrKeys);
		FieldMappingRule[] fieldMappingRules = new FieldMappingRule[]{new SerializedJsonFieldMappingRule<>("environmentIds", new TypeToken<List<Integer>>() {}),
			new SerializedJsonFieldMappingRule<>("userKeys", new TypeToken<List<String>>() {}),
			new SerializedJsonFieldMappingRule<>("testResultStatuses", new TypeToken<Map<Integer, Integer>>() {}),
			new FolderFullNameFieldMappingRule(true),
			new CustomFieldValuesFieldMappingRule(testRunEntities,
			                                      cfv -> (cfv.getTestRun().getID()),
			                                      testRunIds -> (activeObjects.find(CustomFieldValueEntity.class, QueryUtils.addInClause(
					                                      Query.select(), "TEST_RUN_ID", testRunIds))))
		};
		return createEntityMapper(fields).mapAll(testRunEntities, fieldMappingRules);
	}
	
	@Override
	public Map<String, Object> attachFileToTestRun(String idOrKey, AttachmentWriter attachmentWriter, String attachmentFields) {
		TestRunEntity testRunEntity = getTestRunByIdOrKey(idOrKey);
		final AttachmentEntity attachmentEntity = attachmentWriter.persist(testRunEntity.getProjectId());
		attachmentEntity.setTestRun(testRunEntity);
		attachmentEntity.save();
		
		if (TestRunEntity.class.isAnnotationPresent(SaveHistory.class)) {
			final ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);
			handler.addNewHistoryItem(ATTACHMENT, null, attachmentEntity.getName());
			handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_RUN, userManager.getRemoteUser().getUserKey()
			                                                                                 .toString(), testRunEntity);
		}
		// A null attachmentFields gives filter(null), the same call getTestResults uses to clear
		// the matcher.
		return new EntityMapper().filter(attachmentFields == null ? null : new FieldMatcher(attachmentFields)).mapFields(attachmentEntity);
	}
	
	private EntityMapper createEntityMapper(String fields) {
		EntityMapper entityMapper = new EntityMapper();
		if (fields != null && !fields.isEmpty()) {
			entityMapper.filter(new FieldMatcher(fields));
		}
		return entityMapper;
	}
	
	/**
	 * The first element alone decides whether the whole list is ids or keys. For ["12", "TR-3"]
	 * the list is treated as ids, and Integer.valueOf throws on "TR-3" once the lazy transformed
	 * view is read inside findUsingPartition. Results are ordered by NAME, then ID.
	 */
	private TestRunEntity[] getTestRunEntitiesByIdOrKey(List<String> idsOrKeys) {
		if (idsOrKeys.isEmpty()) {
			return new TestRunEntity[0];
		}
		
		Query query = Query.select().order("NAME, ID");
		
		// An empty list returned early above means get(0) here always has an element.
		if (hasIdFormat(idsOrKeys.get(0))) {
			List<Integer> idList = Lists.transform(idsOrKeys, new Function<String, Integer>() {
				@Nullable
				@Override
				public Integer apply(@Nullable String input) {
					return Integer.valueOf(input);
				}
			});
			return QueryUtils.findUsingPartition(activeObjects, TestRunEntity.class, "ID", idList, query);
		} else {
			return QueryUtils.findUsingPartition(activeObjects, TestRunEntity.class, "KEY", idsOrKeys, query);
		}
	}
	
	/**
	 * Digits only, with no sign; "007" counts as an id, while a digit string beyond int range
	 * passes here but fails later in Integer.valueOf.
	 */
	private boolean hasIdFormat(String idOrKey) {
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(idOrKey);
		return matcher.matches();
	}
	
	/**
	 * Streams only the listed columns of results flagged as last for the run, keyed by
	 * TEST_RUN_ITEM_ID. If two rows for one item were both flagged, the row read later would
	 * replace the earlier one.
	 */
	private Map<Integer, TestResultEntity> getLastTestResultsByTestRunItem(Integer testRunId) {
		Query query = Query.select("ID,AUTOMATED,JIRA_VERSION_ID,SPRINT_ID,USER_KEY,ASSIGNED_TO,PLANNED_START_DATE,PLANNED_END_DATE,ACTUAL_START_DATE,EXECUTION_DATE,EXECUTION_TIME,ESTIMATED_TIME,ENVIRONMENT_ID,TEST_RESULT_STATUS_ID,COMMENT,TEST_CASE_ID,TEST_RUN_ID,TEST_RUN_ITEM_ID,LAST_TEST_RESULT")
		                   .from(TestResultEntity.class)
		                   .alias(TestResultEntity.class, "testResult")
		                   .where("testResult.TEST_RUN_ID = ? AND testResult.LAST_TEST_RESULT = ?", testRunId, true);
		final HashMap<Integer, TestResultEntity> testResultsByTestRunItemId = new HashMap<>();
		activeObjects.stream(TestResultEntity.class, query, new EntityStreamCallback<TestResultEntity, Integer>() {
			@Override
			public void onRowRead(TestResultEntity testResultEntity) {
				testResultsByTestRunItemId.put(testResultEntity.getTestRunItem().getID(), testResultEntity);
			}
		});
		return testResultsByTestRunItemId;
	}
	
	@Override
	public Map<String, Object> createTestRun(Map<String, Object> testRunFields) {
		if (!testRunFields.containsKey("projectId")) {
			throw new IllegalStateException("It is not possible to create a test plan without porjectId.");
		}
		testRunFields.put("key",
		                  keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_RUN, (Integer) testRunFields.get("projectId")));
		final TestRunEntity persistedTestRunEntity = dtoMapper.mapFields(TestRunEntity.class, testRunFields, fieldMappingRules);
		// The remaining steps work on this fresh lookup by id, not on the object the mapper
		// returned.
		final TestRunEntity testRunEntity = activeObjects.get(TestRunEntity.class, persistedTestRunEntity.getID());
		
		// The true flag is passed on to the rules' recalculation of derived run fields.
		testRunRules.updateUnnormalizedFields(testRunEntity, true);
		for (TestResultEntity testResult : testRunEntity.getTestResults()) {
			testResult.setKey(keyGeneratorService.getNextKey(testResult));
			testResult.save();
			testCaseRules.updateUnnormalizedFields(testResult.getTestCase());
		}
		
		traceLinksDAO.createTraceLinkByTestRunWithIssue(testRunEntity);
		traceLinksDAO.createTraceLinkByTestRunWithTestPlan(testRunEntity);
		
		// Runs after the result keys are set, copying each result's test case attachments onto
		// that result.
		testResultAttachmentsService.copyAttachmentsFromTestCases(Arrays.asList(testRunEntity.getTestResults()));
		
		// Double-brace anonymous HashMaps: the answer holds id, key, and testRunItems as a list of
		// single-entry {id} maps.
		return new HashMap<String, Object>() {
			{
				put("id", testRunEntity.getID());
				put("key", testRunEntity.getKey());
				ArrayList<HashMap<String, Object>> mappedTestRunItems = new ArrayList<>();
				for (final TestRunItemEntity testRunItemEntity : testRunEntity.getTestRunItems()) {
					mappedTestRunItems.add(new HashMap<String, Object>() {
						{
							put("id", testRunItemEntity.getID());
						}
					});
				}
				put("testRunItems", mappedTestRunItems);
			}
		};
	}
	
	@Override
	public List<Map<String, Object>> getTestResults(int id, Integer itemId, String fields) {
		EntityMapper entityMapper = new EntityMapper();
		
		Query query;
		if (itemId == null) {
			query = Query.select().where("TEST_RUN_ID = ?", id);
		} else {
			query = Query.select().where("TEST_RUN_ID = ? AND TEST_RUN_ITEM_ID = ?", id, itemId).order("CREATED_ON DESC");
		}
		TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class, query);
		
		if (fields != null && !fields.isEmpty()) {
			entityMapper.filter(new FieldMatcher(fields));
		}
		List<Map<String, Object>> mappedEntities = entityMapper.mapAll(testResults);
		// Clears the matcher before the legacy-field step.
		entityMapper.filter(null);
		return new TestResultRules().handleListLegacyFieldsForPublicAPI(mappedEntities);
	}
	
	@Override
	public List<Map<String, Object>> getJiraIssues(int id) {
		Query queryTestResults = Query.select("ID,ISSUE_ID")
		                              .from(IssueLinkEntity.class)
		                              .alias(IssueLinkEntity.class, "issueLink")
		                              .alias(TestResultEntity.class, "testResult")
		                              .join(TestResultEntity.class, "testResult.ID = issueLink.TEST_RESULT_ID")
		                              .where("testResult.TEST_RUN_ID = ? AND LAST_TEST_RESULT = ?", id, true);
		Query queryTestScriptResults = Query.select("ID,ISSUE_ID")
		                                    .from(IssueLinkEntity.class)
		                                    .alias(IssueLinkEntity.class, "issueLink")
		                                    .alias(TestResultEntity.class, "testResult")
		                                    .alias(TestScriptResultEntity.class, "testScriptResult")
		                                    .join(TestScriptResultEntity.class, "testScriptResult.ID = issueLink.TEST_SCRIPT_RESULT_ID")
		                                    .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID")
		                                    .where("testResult.TEST_RUN_ID = ? AND testResult.LAST_TEST_RESULT = ?", id, true);
		
		final List<Map<String, Object>> issueLinks = new ArrayList<>();
		final ArrayList<String> addedIssueIds = new ArrayList<>();
		
		EntityStreamCallback<IssueLinkEntity, Integer> jiraIssuesCalback = new EntityStreamCallback<IssueLinkEntity, Integer>() {
			@Override
			public void onRowRead(final IssueLinkEntity issueLinkEntity) {
				// A linear search through the list of seen ids decides whether this link is a
				// duplicate.
				if (addedIssueIds.contains(issueLinkEntity.getIssueId())) {
					return;
				}
				
				addedIssueIds.add(issueLinkEntity.getIssueId());
				issueLinks.add(new HashMap<String, Object>() {
					{
						put("id", issueLinkEntity.getID());
						put("issueId", issueLinkEntity.getIssueId());
					}
				});
			}
		};
		
		activeObjects.stream(IssueLinkEntity.class, queryTestResults, jiraIssuesCalback);
		activeObjects.stream(IssueLinkEntity.class, queryTestScriptResults, jiraIssuesCalback);
		
		return issueLinks;
	}
	
	@Override
	public void refreshIssueCountCache(int id) {
		TestRunEntity testRunEntity = getTestRun(id);
		testRunRules.updateUnnormalizedIssueCount(testRunEntity);
	}
	
	@Override
	public void deleteTestRun(List<Integer> ids) {
		TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class,
		                                                     Query.select()
		                                                          .where("ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray()));
		for (TestRunEntity testRunEntity : testRunEntities) {
			testRunItemService.deleteTestRunItems(getTestRunItemIds(testRunEntity));
			deleteCustomFieldsFor(testRunEntity);
			activeObjects.delete(testRunEntity.getTraceLinks());
			activeObjects.delete(testRunEntity.getAttachments());
			activeObjects.delete(new RawEntity[]{testRunEntity});
		}
	}
	
	/**
	 * Deletes the run's custom field values one at a time.
	 */
	private void deleteCustomFieldsFor(TestRunEntity testRunEntity) {
		for (CustomFieldValueEntity customField : testRunEntity.getCustomFieldValues()) {
			activeObjects.delete(new RawEntity[]{customField});
		}
	}
	
	/**
	 * Lists.transform returns a lazy view, so each item's id is read when the list is consumed.
	 */
	private List<Integer> getTestRunItemIds(TestRunEntity testRunEntity) {
		return Lists.transform(Arrays.asList(testRunEntity.getTestRunItems()), new Function<TestRunItemEntity, Integer>() {
			@Override
			public Integer apply(TestRunItemEntity testResult) {
				return testResult.getID();
			}
		});
	}
	
	/**
	 * Converts a missing row into NotFoundException so callers never receive null.
	 */
	private TestRunEntity getTestRun(int id) {
		TestRunEntity testRunEntity = activeObjects.get(TestRunEntity.class, id);
		if (testRunEntity == null) {
			throw new NotFoundException("Test run with id " + id + " not found.");
		}
		return testRunEntity;
	}
	
	/**
	 * An all-digit string goes to the id lookup; anything else is matched exactly against KEY. If
	 * several rows share the key, the first row returned is used, and none throws
	 * NotFoundException.
	 */
	private TestRunEntity getTestRunByIdOrKey(String idOrKey) {
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(idOrKey);
		if (matcher.matches()) {
			return getTestRun(Integer.parseInt(idOrKey));
		}
		
		TestRunEntity[] testRunEntities = activeObjects.find(TestRunEntity.class,
		                                                     Query.select()
		                                                          .where("KEY = ?", idOrKey));
		if (testRunEntities.length == 0) {
			throw new NotFoundException("Test run not found with key " + idOrKey);
		}
		return testRunEntities[0];
	}
	
}

/*
 * Creates and deletes trace links and keeps the older link tables and test run fields in step with
 * them. Bulk saves map each field map to a TraceLinkEntity, log its addition through
 * TraceLinkChangeHistoryService, then copy each link into the matching legacy record. The variants
 * for issue and test-result sources also ask TraceLinkAutomaticHandlerService for follow-on links
 * for each saved link, and sync those too. Deletion logs the removal, removes or clears every
 * legacy record matching the link, and only then deletes the link itself.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity.SystemKey;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.sun.jersey.api.NotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TraceLinkService {

	/**
	 * Turns each request field map into a TraceLinkEntity in saveInBulk.
	 */
	private final DTOMapper<TraceLinkEntity, Integer> dtoMapper;
	private final ActiveObjects ao;
	private final TraceLinkChangeHistoryService traceLinkChangeHistoryService;
	private final TraceLinkAutomaticHandlerService traceLinkAutomaticHandlerService;

	@Autowired
	public TraceLinkService(DTOMapper<TraceLinkEntity, Integer> dtoMapper, @ComponentImport ActiveObjects ao,
			TraceLinkChangeHistoryService traceLinkChangeHistoryService,
			TraceLinkAutomaticHandlerService traceLinkAutomaticHandlerService) {
		this.dtoMapper = dtoMapper;
		this.ao = ao;
		this.traceLinkChangeHistoryService = traceLinkChangeHistoryService;
		this.traceLinkAutomaticHandlerService = traceLinkAutomaticHandlerService;
	}

	/**
	 * Writes history for each link inside the loop, while the legacy sync runs only after every
	 * map has been mapped. The array keeps input order, and an empty list returns an empty array
	 * and writes nothing.
	 */
	public TraceLinkEntity[] saveInBulk(List<Map<String, Object>> traceLinkFields) {
		List<TraceLinkEntity> traceLinks = new ArrayList<>();
		for (Map<String, Object> traceLink : traceLinkFields) {
			TraceLinkEntity traceLinkEntity = dtoMapper.mapFields(TraceLinkEntity.class, traceLink);

			traceLinkChangeHistoryService.addHistoryToCreatedTraceLink(traceLinkEntity);

			traceLinks.add(traceLinkEntity);
		}
		TraceLinkEntity[] traceLinkEntities = traceLinks.toArray(new TraceLinkEntity[traceLinks.size()]);
		syncAllTraceLinksToLegacy(traceLinkEntities);
		return traceLinkEntities;
	}

	/**
	 * Returns only the links built from the input. The handler's automatic links are synced to the
	 * legacy records here, but this method neither returns them nor passes them to the history
	 * service. Example: two input maps for which the handler yields three links return an array of
	 * two.
	 */
	public TraceLinkEntity[] saveInBulkFromIssueToTestRun(List<Map<String, Object>> traceLinkFields) {
		TraceLinkEntity[] sourceTraceLinks = saveInBulk(traceLinkFields);

		List<TraceLinkEntity> traceLinks = new ArrayList<>();
		for (TraceLinkEntity traceLinkEntity : sourceTraceLinks) {
			List<TraceLinkEntity> automaticTraceLinkEntities = traceLinkAutomaticHandlerService.afterCreateTraceLinkFromIssueToTestRun(traceLinkEntity);
			traceLinks.addAll(automaticTraceLinkEntities);
		}
		TraceLinkEntity[] traceLinkEntities = traceLinks.toArray(new TraceLinkEntity[traceLinks.size()]);
		syncAllTraceLinksToLegacy(traceLinkEntities);
		return sourceTraceLinks;
	}

	/**
	 * Follows the flow of saveInBulkFromIssueToTestRun, using the handler's test plan callback.
	 */
	public TraceLinkEntity[] saveInBulkFromIssueToTestPlan(List<Map<String, Object>> traceLinkFields) {
		TraceLinkEntity[] sourceTraceLinks = saveInBulk(traceLinkFields);

		List<TraceLinkEntity> traceLinks = new ArrayList<>();
		for (TraceLinkEntity traceLinkEntity : sourceTraceLinks) {
			List<TraceLinkEntity> automaticTraceLinkEntities = traceLinkAutomaticHandlerService.afterCreateTraceLinkFromIssueToTestPlan(traceLinkEntity);
			traceLinks.addAll(automaticTraceLinkEntities);
		}
		TraceLinkEntity[] traceLinkEntities = traceLinks.toArray(new TraceLinkEntity[traceLinks.size()]);
		syncAllTraceLinksToLegacy(traceLinkEntities);
		return sourceTraceLinks;
	}

	/**
	 * Follows the same flow, using the handler's callback for links from a test result to an
	 * issue.
	 */
	public TraceLinkEntity[] saveInBulkFromTestResultToIssue(List<Map<String, Object>> traceLinkFields) {
		TraceLinkEntity[] sourceTraceLinks = saveInBulk(traceLinkFields);

		List<TraceLinkEntity> traceLinks = new ArrayList<>();
		for (TraceLinkEntity traceLinkEntity : sourceTraceLinks) {
			List<TraceLinkEntity> automaticTraceLinkEntities = traceLinkAutomaticHandlerService.afterCreateTraceLinkFromTestResultToIssue(traceLinkEntity);
			traceLinks.addAll(automaticTraceLinkEntities);
		}
		TraceLinkEntity[] traceLinkEntities = traceLinks.toArray(new TraceLinkEntity[traceLinks.size()]);
		syncAllTraceLinksToLegacy(traceLinkEntities);
		return sourceTraceLinks;
	}

	public void syncAllTraceLinksToLegacy(TraceLinkEntity[] traceLinks) {
		for (TraceLinkEntity traceLink : traceLinks) {
			syncTraceLinkToLegacy(traceLink);
		}
	}

	/**
	 * Writes at most one legacy record per link, because the checks form an else-if chain in this
	 * fixed order. Example: a link with a test run, a test plan and an issue matches both the
	 * issue and the plan rules, but only the run's issue ID is set. A COVERAGE link with a test
	 * case and an issue becomes an IssueLinkEntity even if it also has a page ID.
	 */
	private void syncTraceLinkToLegacy(TraceLinkEntity traceLinkEntity) {
		if (needToSyncWithIssueLink(traceLinkEntity)) {
			saveIssueLinkFor(traceLinkEntity);
		} else if (needToSyncWithBlockIssueLink(traceLinkEntity)) {
			saveIssueLinkForBlock(traceLinkEntity);
		} else if (needToSyncIssueIdWithTestRun(traceLinkEntity)) {
			updateIssueIdInTestRunFor(traceLinkEntity);
		} else if (needToSyncTestPlanWithTestTestRun(traceLinkEntity)) {
			updateTestPlanOnTestRunFor(traceLinkEntity);
		} else if (needToSyncWithConfluencePageLink(traceLinkEntity)) {
			saveConfluencePageLinkFor(traceLinkEntity);
		}
	}

	/**
	 * Either result may be null here, since the guard requires only one of them.
	 */
	private void saveIssueLinkForBlock(TraceLinkEntity traceLinkEntity) {
		IssueLinkEntity issueLink = ao.create(IssueLinkEntity.class);
		issueLink.setIssueId(traceLinkEntity.getIssueId());
		issueLink.setTestResult(traceLinkEntity.getTestResult());
		issueLink.setTestScriptResult(traceLinkEntity.getTestScriptResult());
		issueLink.save();
	}

	/**
	 * Reads the system key of the link's type first, so the link must have a type whose system key
	 * is set.
	 */
	private boolean needToSyncWithBlockIssueLink(TraceLinkEntity traceLinkEntity) {
		return traceLinkEntity.getType().getSystemKey().equals(SystemKey.BLOCKS)
				&& (traceLinkEntity.getTestResult() != null
						|| traceLinkEntity.getTestScriptResult() != null)
				&& traceLinkEntity.getIssueId() != null;
	}

	/**
	 * Reached only when no earlier rule matched; for example, a COVERAGE link with a test case and
	 * a page but no issue.
	 */
	private boolean needToSyncWithConfluencePageLink(TraceLinkEntity traceLinkEntity) {
		return traceLinkEntity.getType().getSystemKey().equals(SystemKey.COVERAGE)
				&& traceLinkEntity.getTestCase() != null && traceLinkEntity.getConfluencePageId() != null;
	}

	private void saveConfluencePageLinkFor(TraceLinkEntity traceLinkEntity) {
		ConfluencePageLinkEntity confluencePageLinkEntity = ao.create(ConfluencePageLinkEntity.class);
		confluencePageLinkEntity.setAppId(traceLinkEntity.getConfluenceAppId());
		confluencePageLinkEntity.setPageId(traceLinkEntity.getConfluencePageId());
		confluencePageLinkEntity.setTestCase(traceLinkEntity.getTestCase());
		confluencePageLinkEntity.save();
	}

	/**
	 * Overwrites whatever plan the run held with this link's plan.
	 */
	private void updateTestPlanOnTestRunFor(TraceLinkEntity traceLinkEntity) {
		TestRunEntity testRun = traceLinkEntity.getTestRun();
		testRun.setTestPlan(traceLinkEntity.getTestPlan());
		testRun.save();
	}

	private boolean needToSyncTestPlanWithTestTestRun(TraceLinkEntity traceLinkEntity) {
		return traceLinkEntity.getTestRun() != null && traceLinkEntity.getTestPlan() != null;
	}

	private void updateIssueIdInTestRunFor(TraceLinkEntity traceLinkEntity) {
		TestRunEntity testRun = traceLinkEntity.getTestRun();
		testRun.setIssueId(traceLinkEntity.getIssueId());
		testRun.save();
	}

	/**
	 * Unlike the COVERAGE and BLOCKS checks, this rule applies to any link type.
	 */
	private boolean needToSyncIssueIdWithTestRun(TraceLinkEntity traceLinkEntity) {
		return traceLinkEntity.getTestRun() != null && traceLinkEntity.getIssueId() != null;
	}

	private boolean needToSyncWithIssueLink(TraceLinkEntity traceLink) {
		return traceLink.getType().getSystemKey().equals(SystemKey.COVERAGE)
				&& traceLink.getTestCase() != null && traceLink.getIssueId() != null;
	}

	private void saveIssueLinkFor(TraceLinkEntity traceLinkEntity) {
		IssueLinkEntity issueLink = ao.create(IssueLinkEntity.class);
		issueLink.setIssueId(traceLinkEntity.getIssueId());
		issueLink.setTestCase(traceLinkEntity.getTestCase());
		issueLink.save();
	}

	/**
	 * Order matters: the history entry and the legacy cleanups read the link's fields and
	 * relations, so they run before ao.delete removes the row. Unlike the create path, each
	 * cleanup checks on its own and ignores the link type, so a link matching several shapes
	 * clears all of them. An unknown ID raises Jersey's NotFoundException before anything is
	 * written.
	 */
	public void deleteTraceLink(int traceLinkId) {
		TraceLinkEntity traceLink = ao.get(TraceLinkEntity.class, traceLinkId);
		if (traceLink == null) {
			throw new NotFoundException();
		}

		traceLinkChangeHistoryService.addHistoryToDeletedTraceLink(traceLink);
		syncWithIssueLink(traceLink);
		syncWithIssueLinkTestResult(traceLink);
		syncWithIssueLinkTestScriptResult(traceLink);
		syncWithConfluencePageLink(traceLink);
		syncWithTestRunAndIssue(traceLink);
		syncWithTestRunAndTestPlan(traceLink);
		ao.delete(traceLink);
	}

	private void syncWithConfluencePageLink(TraceLinkEntity traceLink) {
		if (isLinkBetweenTestCaseAndConfluencePageLink(traceLink)) {
			// Matches test case, page and app ID together, so page links of another application
			// with the same page ID remain. Every matching row is deleted, duplicates included.
			Query query = Query.select().where(
					"TEST_CASE_ID = ? AND PAGE_ID = ? AND APP_ID = ?",
					traceLink.getTestCase().getID(),
					traceLink.getConfluencePageId(),
					traceLink.getConfluenceAppId());
			for (ConfluencePageLinkEntity confluencePageLinkEntity : ao.find(ConfluencePageLinkEntity.class,
					query)) {
				ao.delete(confluencePageLinkEntity);
			}
		}
	}

	private boolean isLinkBetweenTestCaseAndConfluencePageLink(TraceLinkEntity traceLink) {
		return traceLink.getTestCase() != null && traceLink.getConfluencePageId() != null;
	}

	private void syncWithTestRunAndTestPlan(TraceLinkEntity traceLink) {
		// Requires a null issue because, on create, a link carrying an issue reaches the run-issue
		// rule before the plan rule and never sets the plan. Comparing plans leaves alone a run
		// that has since moved to another plan.
		if (isLinkBetweenTestRunAndTestPlan(traceLink) && traceLink.getIssueId() == null
				&& traceLink.getTestPlan().equals(traceLink.getTestRun().getTestPlan())) {
			TestRunEntity testRun = traceLink.getTestRun();
			// This undoes updateTestPlanOnTestRunFor by clearing the run's plan, when the run
			// holds this link's plan.
			testRun.setTestPlan(null);
			testRun.save();
		}
	}

	private boolean isLinkBetweenTestRunAndTestPlan(TraceLinkEntity traceLink) {
		return traceLink.getTestRun() != null && traceLink.getTestPlan() != null;
	}

	private void syncWithTestRunAndIssue(TraceLinkEntity traceLink) {
		// Equality check lets a different issue later set on the run survive the deletion.
		if (isLinkBetweenTestRunAndIssue(traceLink) && traceLink.getIssueId().equals(traceLink.getTestRun().getIssueId())) {
			TestRunEntity testRun = traceLink.getTestRun();
			// This undoes updateIssueIdInTestRunFor by clearing the issue ID on the run, when the
			// run holds this link's issue.
			testRun.setIssueId(null);
			testRun.save();
		}
	}

	private boolean isLinkBetweenTestRunAndIssue(TraceLinkEntity traceLink) {
		return traceLink.getTestRun() != null && traceLink.getIssueId() != null;
	}

	private void syncWithIssueLink(TraceLinkEntity traceLink) {
		if (isLinkBetweenTestCaseAndIssue(traceLink)) {
			// Removes every IssueLinkEntity for this test case and issue, duplicates included.
			Query query = Query.select()
					.where("TEST_CASE_ID = ? AND ISSUE_ID = ?",
							traceLink.getTestCase().getID(),
							traceLink.getIssueId());
			for (IssueLinkEntity issueLink : ao.find(IssueLinkEntity.class, query)) {
				ao.delete(issueLink);
			}
		}
	}

	private boolean isLinkBetweenTestCaseAndIssue(TraceLinkEntity traceLink) {
		return traceLink.getTestCase() != null && traceLink.getIssueId() != null;
	}

	private void syncWithIssueLinkTestResult(TraceLinkEntity traceLink) {
		if (isLinkBetweenIssueAndTestResult(traceLink)) {
			// Matches issue links written by saveIssueLinkForBlock through their test result.
			Query query = Query.select()
					.where("TEST_RESULT_ID = ? AND ISSUE_ID = ?",
							traceLink.getTestResult().getID(),
							traceLink.getIssueId());
			for (IssueLinkEntity issueLink : ao.find(IssueLinkEntity.class, query)) {
				ao.delete(issueLink);
			}
		}
	}

	private boolean isLinkBetweenIssueAndTestResult(TraceLinkEntity traceLink) {
		return traceLink.getTestResult() != null && traceLink.getIssueId() != null;
	}

	private void syncWithIssueLinkTestScriptResult(TraceLinkEntity traceLink) {
		if (isLinkBetweenIssueAndTestScriptResult(traceLink)) {
			// A link with both a test result and a script result is cleaned by both queries.
			Query query = Query.select()
					.where("TEST_SCRIPT_RESULT_ID = ? AND ISSUE_ID = ?",
							traceLink.getTestScriptResult().getID(),
							traceLink.getIssueId());
			for (IssueLinkEntity issueLink : ao.find(IssueLinkEntity.class, query)) {
				ao.delete(issueLink);
			}
		}
	}

	private boolean isLinkBetweenIssueAndTestScriptResult(TraceLinkEntity traceLink) {
		return traceLink.getTestScriptResult() != null && traceLink.getIssueId() != null;
	}
}

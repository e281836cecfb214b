/*
 * Writes audit entries for trace links being added or removed, each made of one
 * ChangeHistoryEntity header and one ChangeHistoryItemEntity. A link between a test run and a test
 * plan is logged on both sides: the run's history names the plan key and the plan's history names
 * the run key. Any other link is logged once, on its test case, run or plan, with the linked issue
 * key, URL or Confluence page title as the value. Every header is typed UPDATE and stamped with
 * the current UTC time and the remote user's key.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity.HistorySource;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity.HistoryType;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryItemEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.utils.DateUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TraceLinkChangeHistoryService {

	private final ActiveObjects ao;
	private final UserManager userManager;
	private final IssueManager issueManager;
	private final ConfluenceAppLink confluenceAppLink;

	@Autowired
	public TraceLinkChangeHistoryService(@ComponentImport ActiveObjects ao, @ComponentImport("salUserManager") UserManager userManager, @ComponentImport IssueManager issueManager,
			ConfluenceAppLink confluenceAppLink) {
		this.ao = ao;
		this.userManager = userManager;
		this.issueManager = issueManager;
		this.confluenceAppLink = confluenceAppLink;
	}

	/**
	 * Records an addition by creating the header first, so the item can reference it. Example: a
	 * link from test case 7 to an issue with key PROJ-12 gives a TEST_CASE header with source ID 7
	 * and an item named TRACE_LINK.ISSUE.ADDED whose new value is PROJ-12.
	 */
	public void addHistoryToCreatedTraceLink(TraceLinkEntity traceLink) {
		if (isLinkBetweenRunAndPlan(traceLink)) {
			addHistoryForLinkCreatedBetweenTestRunAndTestPlan(traceLink);
		} else {
			ChangeHistoryEntity changeHistory = createChangeHistory(traceLink);

			ChangeHistoryItemEntity changeHistoryItem = ao.create(ChangeHistoryItemEntity.class);
			changeHistoryItem.setChangeHistory(changeHistory);
			changeHistoryItem.setFieldName("TRACE_LINK." + getTypeForFieldName(traceLink) + ".ADDED");
			changeHistoryItem.setNewValue(getDescriptionForHistoryItem(traceLink));
			changeHistoryItem.save();
		}
	}

	/**
	 * Uses the same routing as addHistoryToCreatedTraceLink, but the description goes into the
	 * item's original value and the field name ends in REMOVED, so the new value stays unset.
	 */
	public void addHistoryToDeletedTraceLink(TraceLinkEntity traceLink) {
		if (isLinkBetweenRunAndPlan(traceLink)) {
			addHistoryForLinkDeletedBetweenTestRunAndTestPlan(traceLink);
		} else {
			ChangeHistoryEntity changeHistory = createChangeHistory(traceLink);

			ChangeHistoryItemEntity changeHistoryItem = ao.create(ChangeHistoryItemEntity.class);
			changeHistoryItem.setChangeHistory(changeHistory);
			changeHistoryItem.setFieldName("TRACE_LINK." + getTypeForFieldName(traceLink) + ".REMOVED");
			changeHistoryItem.setOriginalValue(getDescriptionForHistoryItem(traceLink));
			changeHistoryItem.save();
		}
	}

	/**
	 * Source and source ID come from setSource, so a link with none of test case, run or plan gets
	 * a header without a source.
	 */
	private ChangeHistoryEntity createChangeHistory(TraceLinkEntity traceLink) {
		ChangeHistoryEntity changeHistory = ao.create(ChangeHistoryEntity.class);
		setSource(traceLink, changeHistory);
		setDefaults(changeHistory);
		changeHistory.save();
		return changeHistory;
	}

	/**
	 * True when both run and plan are set; such links take the two-sided path even if they also
	 * carry an issue, URL or page.
	 */
	private boolean isLinkBetweenRunAndPlan(TraceLinkEntity traceLink) {
		return traceLink.getTestRun() != null && traceLink.getTestPlan() != null;
	}

	/**
	 * Checks issue ID, then URL, then Confluence page ID; the first one set wins, and null is
	 * returned when none is. For an issue, the stored value is the looked-up key, not the numeric
	 * ID. Any failure reading the page title is rethrown unchecked.
	 */
	private String getDescriptionForHistoryItem(TraceLinkEntity traceLink) {
		if (traceLink.getIssueId() != null) {
			MutableIssue issue = issueManager.getIssueObject(Long.valueOf(traceLink.getIssueId()));
			return issue.getKey();
		} else if (traceLink.getUrl() != null) {
			return traceLink.getUrl();
		} else if (traceLink.getConfluencePageId() != null) {
			try {
				return confluenceAppLink.getPageTitle(traceLink.getConfluencePageId());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * Handles the run side first, then the plan side, so each side's history shows the other
	 * side's key as the added value.
	 */
	private void addHistoryForLinkCreatedBetweenTestRunAndTestPlan(TraceLinkEntity traceLink) {
		ChangeHistoryEntity testRunChangeHistory = createTestRunChangeHistory(traceLink);

		ChangeHistoryItemEntity testRunChangeHistoryItem = ao.create(ChangeHistoryItemEntity.class);
		testRunChangeHistoryItem.setChangeHistory(testRunChangeHistory);
		testRunChangeHistoryItem.setFieldName("TRACE_LINK.TEST_PLAN.ADDED");
		testRunChangeHistoryItem.setNewValue(traceLink.getTestPlan().getKey());
		testRunChangeHistoryItem.save();

		ChangeHistoryEntity testPlanChangeHistory = createTestPlanChangeHistory(traceLink);

		ChangeHistoryItemEntity testPlanChangeHistoryItem = ao.create(ChangeHistoryItemEntity.class);
		testPlanChangeHistoryItem.setChangeHistory(testPlanChangeHistory);
		testPlanChangeHistoryItem.setFieldName("TRACE_LINK.TEST_RUN.ADDED");
		testPlanChangeHistoryItem.setNewValue(traceLink.getTestRun().getKey());
		testPlanChangeHistoryItem.save();
	}

	/**
	 * Keeps the two-sided layout of the creation path, storing the keys as original values under
	 * REMOVED field names.
	 */
	private void addHistoryForLinkDeletedBetweenTestRunAndTestPlan(TraceLinkEntity traceLink) {
		ChangeHistoryEntity testRunChangeHistory = createTestRunChangeHistory(traceLink);

		ChangeHistoryItemEntity testRunChangeHistoryItem = ao.create(ChangeHistoryItemEntity.class);
		testRunChangeHistoryItem.setChangeHistory(testRunChangeHistory);
		testRunChangeHistoryItem.setFieldName("TRACE_LINK.TEST_PLAN.REMOVED");
		testRunChangeHistoryItem.setOriginalValue(traceLink.getTestPlan().getKey());
		testRunChangeHistoryItem.save();

		ChangeHistoryEntity testPlanChangeHistory = createTestPlanChangeHistory(traceLink);

		ChangeHistoryItemEntity testPlanChangeHistoryItem = ao.create(ChangeHistoryItemEntity.class);
		testPlanChangeHistoryItem.setChangeHistory(testPlanChangeHistory);
		testPlanChangeHistoryItem.setFieldName("TRACE_LINK.TEST_RUN.REMOVED");
		testPlanChangeHistoryItem.setOriginalValue(traceLink.getTestRun().getKey());
		testPlanChangeHistoryItem.save();
	}

	private ChangeHistoryEntity createTestPlanChangeHistory(TraceLinkEntity traceLink) {
		ChangeHistoryEntity testPlanChangeHistory = ao.create(ChangeHistoryEntity.class);
		testPlanChangeHistory.setSource(HistorySource.TEST_PLAN);
		testPlanChangeHistory.setSourceId(traceLink.getTestPlan().getID());
		setDefaults(testPlanChangeHistory);
		testPlanChangeHistory.save();
		return testPlanChangeHistory;
	}

	private ChangeHistoryEntity createTestRunChangeHistory(TraceLinkEntity traceLink) {
		ChangeHistoryEntity testRunChangeHistory = ao.create(ChangeHistoryEntity.class);
		testRunChangeHistory.setSource(HistorySource.TEST_RUN);
		testRunChangeHistory.setSourceId(traceLink.getTestRun().getID());
		setDefaults(testRunChangeHistory);
		testRunChangeHistory.save();
		return testRunChangeHistory;
	}

	/**
	 * Types every trace-link entry as UPDATE, whether the link was added or removed.
	 */
	private void setDefaults(ChangeHistoryEntity testRunChangeHistory) {
		testRunChangeHistory.setType(HistoryType.UPDATE);
		testRunChangeHistory.setHistoryDate(DateUtils.getCurrentUTCDate());
		testRunChangeHistory.setUserKey(userManager.getRemoteUser().getUserKey().toString());
	}

	/**
	 * Picks the owner by priority: test case, then test run, then test plan. For example, a link
	 * holding both a test case and a test run is recorded only on the test case.
	 */
	private void setSource(TraceLinkEntity traceLink, ChangeHistoryEntity changeHistory) {
		if (traceLink.getTestCase() != null) {
			changeHistory.setSource(HistorySource.TEST_CASE);
			changeHistory.setSourceId(traceLink.getTestCase().getID());
		} else if (traceLink.getTestRun() != null) {
			changeHistory.setSource(HistorySource.TEST_RUN);
			changeHistory.setSourceId(traceLink.getTestRun().getID());
		} else if (traceLink.getTestPlan() != null) {
			changeHistory.setSource(HistorySource.TEST_PLAN);
			changeHistory.setSourceId(traceLink.getTestPlan().getID());
		}
	}

	/**
	 * Checks issue, then Confluence page, then URL, while getDescriptionForHistoryItem checks the
	 * URL before the page. When none is set, this returns null and the concatenated field name
	 * contains the text null.
	 */
	private String getTypeForFieldName(TraceLinkEntity traceLink) {
		if (traceLink.getIssueId() != null) {
			return "ISSUE";
		} else if (traceLink.getConfluencePageId() != null) {
			return "CONFLUENCE_PAGE";
		} else if (traceLink.getUrl() != null) {
			return "WEB_LINK";
		}
		return null;
	}

}

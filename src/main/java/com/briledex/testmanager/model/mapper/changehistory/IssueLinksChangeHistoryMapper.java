/*
 * Records changes to IssueLinkEntity values as issue keys, reading the issue id stored as text on
 * the link and resolving it through IssueManager. Unlike IssueChangeHistoryMapper, a deletion
 * takes its key from the deleted link itself rather than from the value set earlier.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;

/**
 * Updates ChangeHistories in case the value changes in {@link com.briledex.testmanager.model.activeobjects.IssueLinkEntity}
 */
public class IssueLinksChangeHistoryMapper extends ChangeHistoryMapper {

	public IssueLinksChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		this.originalValue = getIssueKey(originalValue);
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, getIssueKey(newValue));
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		historyHandler.addNewHistoryItem(fieldName, getIssueKey(entity), null);
	}

	private String getIssueKey(Object issueLinkEntity) {
		if(issueLinkEntity == null){
			return null;
		}
		// The id is stored as a String and must hold a whole number, otherwise parseLong throws.
		String issueId = ((IssueLinkEntity) issueLinkEntity).getIssueId();
		IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
		MutableIssue issue = issueManager.getIssueObject(Long.parseLong(issueId));
		// A link to an issue that no longer exists gives null, so removing such a link records
		// nothing, because both values are null.
		return issue == null ? null : issue.getKey();
	}
}

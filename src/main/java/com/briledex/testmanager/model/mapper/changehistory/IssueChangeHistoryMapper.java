/*
 * Records changes to an issue id as issue keys, resolving each id through the IssueManager
 * obtained from ComponentAccessor. An id may be any object whose text parses as a long, and an id
 * with no matching issue becomes null.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

/**
 * Updates ChangeHistories in case an issue id value changes, recording the issue key
 */
public class IssueChangeHistoryMapper extends ChangeHistoryMapper {

	public IssueChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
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
		// Deletion uses the key stored by setOriginalValue and ignores the argument.
		historyHandler.addNewHistoryItem(fieldName, originalValue, null);
	}

	private String getIssueKey(Object issueId) {
		if(issueId == null){
			return null;
		}
		IssueManager issueManager = ComponentAccessor.getComponent(IssueManager.class);
		// Example: an id of 10001, whether given as a Long, an Integer or a String, parses to
		// 10001L; non-numeric text throws NumberFormatException.
		MutableIssue issue = issueManager.getIssueObject(Long.parseLong(issueId.toString()));
		return issue == null ? null : issue.getKey();
	}
}

/*
 * Records changes to a project version field as formatted strings. Both the original and the new
 * value go through ProjectVersionChangeHistoryFormatter before they reach the handler under
 * fieldName. setOriginalValue must run before addNewHistoryItem so there is an old value to pair
 * with the new one. Deletions record nothing.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.mapper.changehistory.formatter.ProjectVersionChangeHistoryFormatter;

/**
 * Mapper that formats the values with the ProjectVersionChangeHistoryFormatter
 */
public class JiraProjectVersionChangeHistoryMapper extends ChangeHistoryMapper {

	public JiraProjectVersionChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		this.originalValue = formatValue(originalValue);
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, formatValue(newValue));
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		// No history is stored on deletion
	}
	
	private String formatValue(Object originalValue) {
		// A new formatter is built on each call, so no formatter state carries from one value to
		// the next.
		return new ProjectVersionChangeHistoryFormatter().format(originalValue);
	}
	
}

/*
 * Records changes to a date field as text, formatting both the stored and the new value with
 * DateFieldChangeHistoryFormatter; setOriginalValue must come before addNewHistoryItem.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.mapper.changehistory.formatter.DateFieldChangeHistoryFormatter;

/**
 * Updates ChangeHistories in case the value of a date field changes
 */
public class DateFieldChangeHistoryMapper extends ChangeHistoryMapper {

	public DateFieldChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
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
		//don't apply to Date Fields
	}

	private String formatValue(Object originalValue) {
		// A new formatter is built on each call, so no formatter state is shared between values.
		return new DateFieldChangeHistoryFormatter().format(originalValue);
	}
}

/*
 * Records a user field whose values are already strings, passing them to the handler as they are.
 * Null stays null. Deletion pairs the stored original with a null new value.
 */
package com.briledex.testmanager.model.mapper.changehistory;

public class UserChangeHistoryMapper extends ChangeHistoryMapper {

	public UserChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		// Any non-null value must be a String; anything else fails the cast with
		// ClassCastException.
		this.originalValue = originalValue == null ? null : (String) originalValue;
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, (String) newValue);
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, null);
	}
}

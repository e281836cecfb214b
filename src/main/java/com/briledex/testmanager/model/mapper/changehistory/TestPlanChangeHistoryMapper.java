/*
 * Records test plan changes under fieldName. A TestPlanEntity is recorded by its name, any other
 * non-null object by its toString, and null as null. setOriginalValue stores the converted
 * original for the later entries. Deletion pairs that original with a null new value.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.activeobjects.TestPlanEntity;

public class TestPlanChangeHistoryMapper extends ChangeHistoryMapper {

	public TestPlanChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		this.originalValue = getChangeHistoryValue(originalValue);
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, getChangeHistoryValue(newValue));
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, null);
	}

	private String getChangeHistoryValue(Object testPlanEntity) {
		if (testPlanEntity == null) {
			return null;
		}

		// This lets the old or new plan arrive either as an entity or as some other value, such as
		// a plain string, and still be rendered.
		if (!(testPlanEntity instanceof TestPlanEntity)) {
			return testPlanEntity.toString();
		}

		return ((TestPlanEntity) testPlanEntity).getName();
	}
}

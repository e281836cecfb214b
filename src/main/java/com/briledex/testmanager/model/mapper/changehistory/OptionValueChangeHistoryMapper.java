/*
 * Records changes to an option value field using a single string per value. Each value becomes its
 * i18n key, or its name when it has no key. A null value stays null. Deletion records the stored
 * original against a null new value.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

public class OptionValueChangeHistoryMapper extends ChangeHistoryMapper {

	public OptionValueChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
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
		// On deletion the new value is null, so the entry reads original to nothing.
		historyHandler.addNewHistoryItem(fieldName, originalValue, null);
	}

	private String getChangeHistoryValue(Object entity) {
		if (entity == null) {
			return null;
		}

		OptionValueEntity optionValue = (OptionValueEntity) entity;
		// The i18n key wins whenever it is set; the name is only used when the key is null.
		return optionValue.getI18nKey() == null ? optionValue.getName() : optionValue.getI18nKey();
	}
}

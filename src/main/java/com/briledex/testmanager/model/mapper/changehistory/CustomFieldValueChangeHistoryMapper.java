/*
 * Records changes to custom field values, using the custom field's own name as the history field
 * name and passing the field's type with each item. Text for each value comes from
 * CustomFieldValueChangeHistoryHelper. setOriginalValue must run before addNewHistoryItem, which
 * pairs the stored text with the new one.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;

/**
 * Updates ChangeHistories in case the value changes in {@link com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity}
 */
public class CustomFieldValueChangeHistoryMapper extends ChangeHistoryMapper {

	private final CustomFieldValueChangeHistoryHelper customFieldValueChangeHistoryHelper = new CustomFieldValueChangeHistoryHelper();

	public CustomFieldValueChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		this.originalValue = customFieldValueChangeHistoryHelper.getChangeHistoryValue(originalValue);
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		// newValue must not be null here, because the name and type are read from it even though
		// the helper itself accepts null.
		CustomFieldValueEntity value = (CustomFieldValueEntity) newValue;
		historyHandler.addNewHistoryItem(
				value.getCustomField().getName(),
				originalValue,
				customFieldValueChangeHistoryHelper.getChangeHistoryValue(newValue),
				value.getCustomField().getType()
		);
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		CustomFieldValueEntity value = (CustomFieldValueEntity) entity;
		Object originalValue = value.getCustomField().getType().getValue(value);
		// A value that is null or has empty text produces no deletion item at all.
		if (originalValue == null || originalValue.toString().isEmpty()) {
			return;
		}
		// Dates are reformatted here; other types record the same text as edits, such as option
		// names.
		if (value.getCustomField().getType().equals(CustomFieldEntity.CustomFieldType.DATE)) {
			originalValue = customFieldValueChangeHistoryHelper.getDateFormated(originalValue);
		} else {
			originalValue = customFieldValueChangeHistoryHelper.getChangeHistoryValue(value);
		}
		// Deletions carry a null new value, which the handler accepts because the old value is
		// known to be non-null.
		historyHandler.addNewHistoryItem(
				value.getCustomField().getName(),
				originalValue.toString(),
				null,
				value.getCustomField().getType()
		);
	}
}

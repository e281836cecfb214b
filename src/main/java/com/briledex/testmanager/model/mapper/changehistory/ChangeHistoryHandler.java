package com.briledex.testmanager.model.mapper.changehistory;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryItemEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.mapper.EntityReflectionHelper;
import com.briledex.testmanager.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

/**
 * Handle history changes to save in ChangeHistoryItemEntity
 */
public class ChangeHistoryHandler {

	private final ActiveObjects ao;
	/**
	 * Items are stored as soon as they are added but get their parent only in saveChangeHistory.
	 */
	private final List<ChangeHistoryItemEntity> changeHistoryItems = new ArrayList<>();
	private final ChangeHistoryEntity.HistoryType type;

	public ChangeHistoryHandler(ActiveObjects ao, ChangeHistoryEntity.HistoryType type) {
		this.ao = ao;
		this.type = type;
	}

	/**
	 * Add a new historyItem to be saved in ChangeHistoryItemEntity
	 *
	 * @param field field name
	 * @param oldValue old Value
	 * @param newValue new Value
	 */
	public void addNewHistoryItem(String field, String oldValue, String newValue) {
		// Ordinary fields carry no custom field type.
		addNewHistoryItem(field, oldValue, newValue, null);
	}

	/**
	 * Add a new historyItem to be saved in ChangeHistoryItemEntity
	 *
	 * @param field field name
	 * @param oldValue old Value
	 * @param newValue new Value
	 * @param customFieldType custom field type {@link com.briledex.testmanager.model.activeobjects.CustomFieldEntity.CustomFieldType}
	 */
	public void addNewHistoryItem(String field,
																String oldValue,
																String newValue,
																CustomFieldEntity.CustomFieldType customFieldType) {

		//we don't accept both values null
		if (oldValue == null && newValue == null) {
			// Nothing to record when there is no value on either side.
			return;
		}

		//we don't accept items with both values equals
		if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
			// Identical text means no change; a null on one side against any text is still
			// recorded.
			return;
		}

		// The row is created at once; its link to a ChangeHistoryEntity is set when the history is
		// saved.
		ChangeHistoryItemEntity historyItem = ao.create(ChangeHistoryItemEntity.class, new DBParam[0]);
		historyItem.setFieldName(field);
		historyItem.setOriginalValue(oldValue);
		historyItem.setNewValue(newValue);
		historyItem.setCustomFieldType(customFieldType);
		changeHistoryItems.add(historyItem);
	}

	/**
	 * Returns true if HistoryHandler can accept historyItems
	 *
	 * only {@link com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity.HistoryType#UPDATE} accept changeHistory
	 */
	public boolean acceptHistoryItems() {
		// Only UPDATE collects field items; other types write just the history header.
		return type.equals(ChangeHistoryEntity.HistoryType.UPDATE);
	}

	/**
	 * Will save changeHistory in activeObjects if type is UPDATE this only should be done if at least
	 * one historyItem was added
	 *
	 * @param source {@link com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity.HistorySource}
	 * @param userKey userKey
	 * @param entity entity to create ID in ChangeHistory
	 * @param date date of the ChangeHistory
	 */
	public void saveChangeHistory(ChangeHistoryEntity.HistorySource source, String userKey, RawEntity<?> entity, Date date) {
		try {
			// An UPDATE with no items writes nothing, while other types always write a header.
			if (type.equals(ChangeHistoryEntity.HistoryType.UPDATE) && changeHistoryItems.isEmpty()) {
				return;
			}
			// The entity's ID must be an Integer, since it is cast for setSourceId.
			Object idMethodValue = EntityReflectionHelper.getIdMethodValue(entity.getEntityType(), entity);
			ChangeHistoryEntity changeHistory = ao.create(ChangeHistoryEntity.class, new DBParam[0]);
			changeHistory.setSourceId((Integer) idMethodValue);
			changeHistory.setSource(source);
			changeHistory.setType(type);
			changeHistory.setHistoryDate(date);
			changeHistory.setUserKey(userKey);
			// The parent is saved first so each item links to a stored record.
			changeHistory.save();
			for (ChangeHistoryItemEntity changeHistoryItem : changeHistoryItems) {
				changeHistoryItem.setChangeHistory(changeHistory);
				changeHistoryItem.save();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Error creating change history.", e);
		}
	}

	/**
	 * Will create changeHistory with the current UTC date if type is UPDATE this only should be done if at least
	 * one historyItem was added
	 *
	 * @param source {@link com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity.HistorySource}
	 * @param userKey currentUserKey
	 * @param entity entity to create ID in ChangeHistory
	 */
	public void saveChangeHistory(ChangeHistoryEntity.HistorySource source, String userKey, RawEntity<?> entity) {
		saveChangeHistory(source, userKey, entity, DateUtils.getCurrentUTCDate());
	}

}

package com.briledex.testmanager.model.mapper.changehistory;

/**
 * Creates a ChangeHistory to save in {@link com.briledex.testmanager.model.activeobjects.ChangeHistoryItemEntity}
 */
public abstract class ChangeHistoryMapper {

	/**
	 * Subclasses are built reflectively via a (handler, String) constructor; setOriginalValue must
	 * run before addNewHistoryItem, which reads originalValue.
	 */
	protected ChangeHistoryHandler historyHandler;
	/**
	 * Text form of the value before the change; null when there was none.
	 */
	protected String originalValue;
	protected String fieldName;

	public ChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		this.historyHandler = historyHandler;
		this.fieldName = fieldName;
	}

	/**
	 * Will set internally originalValue.
	 *
	 * @param originalValue entity value before the change
	 */
	public abstract void setOriginalValue(Object originalValue);

	/**
	 * Will add newItem in ChangeHistoryItemEntity
	 *
	 * @param newValue entity value
	 */
	public abstract void addNewHistoryItem(Object newValue);

	/**
	 * Will add a deletion item in ChangeHistoryItemEntity.
	 *
	 * @param entity entity value
	 */
	public abstract void addDeletionHistoryItem(Object entity);

}

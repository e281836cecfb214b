/*
 * Records moves between folders as full folder paths from FolderRules.getFullPath. The original
 * value may be a FolderEntity itself or any object with a declared getFolder method, which is read
 * by reflection. The new value must be a FolderEntity.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.rules.FolderRules;

import java.lang.reflect.Method;

/**
 * Updates ChangeHistories in case the value changes in {@link com.briledex.testmanager.model.activeobjects.FolderEntity}
 */
public class FoldersChangeHistoryMapper extends ChangeHistoryMapper {

	public FoldersChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	@Override
	public void setOriginalValue(Object originalValue) {
		if(originalValue == null){
			this.originalValue = null;
			return;
		}

		FolderEntity folder;
		if(originalValue instanceof FolderEntity){
			folder = (FolderEntity) originalValue;
		} else {
			try {
				// getDeclaredMethod finds only methods declared on the runtime class itself, not
				// inherited ones; a missing method ends in a RuntimeException.
				Method method = originalValue.getClass().getDeclaredMethod("getFolder");
				folder = (FolderEntity) method.invoke(originalValue);
			} catch (ReflectiveOperationException e){
				throw new RuntimeException(e);
			}
		}

		this.originalValue = FolderRules.getFullPath(folder);
	}

	@Override
	public void addNewHistoryItem(Object newValue) {
		historyHandler.addNewHistoryItem(fieldName, originalValue, FolderRules.getFullPath(((FolderEntity) newValue)));
	}

	@Override
	public void addDeletionHistoryItem(Object entity) {
		// Deletion reuses the path stored by setOriginalValue, so that method must run first, or
		// the item is dropped because both values are null.
		historyHandler.addNewHistoryItem(fieldName, originalValue, null);
	}
}

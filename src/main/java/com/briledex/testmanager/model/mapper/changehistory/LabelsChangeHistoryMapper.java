/*
 * Records label changes as space-separated lists of label names. The original LabelEntity array is
 * turned into one string when setOriginalValue runs. The new array is turned into a string the
 * same way and sent to the handler with the original under fieldName. Deletions record nothing.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.LabelEntity;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class LabelsChangeHistoryMapper extends ChangeHistoryMapper {

	public LabelsChangeHistoryMapper(ChangeHistoryHandler historyHandler, String fieldName) {
		super(historyHandler, fieldName);
	}

	private String getChangeHistoryValue(Object entity) {
		LabelEntity[] labelsArray = (LabelEntity[]) entity;
		// Lists.transform gives a lazy view, so each getName call runs only when Joiner walks the
		// list.
		List<String> labels = Lists.transform(Arrays.asList(labelsArray), new Function<LabelEntity, String>() {

			@Override
			public String apply(@Nullable LabelEntity input) {
				return input.getName();
			}
		});
		// For example, labels named ui and smoke become "ui smoke".
		return Joiner.on(' ').join(labels);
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
		// No history is stored on deletion
	}
}

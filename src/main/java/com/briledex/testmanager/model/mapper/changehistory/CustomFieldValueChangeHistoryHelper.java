/*
 * Turns a CustomFieldValueEntity into the text stored in change history, choosing the rendering
 * from the field's type. Dates print as yyyy-MM-dd, and a single-choice list prints the chosen
 * option's name, looked up by id. A multi-choice list prints the names from CustomFieldUtil, and
 * any other type prints the raw value's toString.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.service.utils.CustomFieldUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

/**
 * Rules to handle how we read values from CustomFieldValue
 */
@Component
class CustomFieldValueChangeHistoryHelper {

	String getChangeHistoryValue(Object entity) {
		if(entity == null){
			return null;
		}
		// The cast assumes callers pass only CustomFieldValueEntity instances; null is handled
		// above.
		CustomFieldValueEntity customFieldValue = (CustomFieldValueEntity) entity;

		// The type enum reads the typed value from the entity; a null value returns here, before
		// any type-specific formatting.
		Object value = customFieldValue.getCustomField().getType().getValue(customFieldValue);

		if(value == null){
			return null;
		}

		if (customFieldValue.getCustomField().getType().equals(CustomFieldEntity.CustomFieldType.DATE)) {
			return getDateFormated(value);
		}

		if(customFieldValue.getCustomField().getType().equals(CustomFieldEntity.CustomFieldType.SINGLE_CHOICE_SELECT_LIST)){
			String selectedListValue = getSelectListValue(customFieldValue);
			// If no option matches the stored id, the raw value's text is shown instead, for
			// example "42" rather than an option name.
			return selectedListValue == null ? value.toString(): selectedListValue;
		}

		if(customFieldValue.getCustomField().getType().equals(CustomFieldEntity.CustomFieldType.MULTI_CHOICE_SELECT_LIST)){
			return CustomFieldUtil.getOptionNames(customFieldValue);
		}

		return value.toString();
	}

	String getDateFormated(Object date){
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private String getSelectListValue(CustomFieldValueEntity customFieldValue) {
		try {
			// The option must belong to this custom field and match the id kept in the value's int
			// column, so an id belonging to another field finds nothing.
			CustomFieldOptionEntity[] options = customFieldValue.getEntityManager().find(CustomFieldOptionEntity.class,
					Query.select().where("CUSTOM_FIELD_ID = ? AND ID = ?",
							customFieldValue.getCustomField().getID(),
							customFieldValue.getIntValue())
			);

			if(options.length == 0){
				return null;
			}

			return options[0].getName();
		} catch (SQLException e) {
			// SQL failures are rethrown unchecked, which aborts the whole history computation.
			throw new RuntimeException(e);
		}
	}
}

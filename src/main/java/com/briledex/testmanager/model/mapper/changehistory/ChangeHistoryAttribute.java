package com.briledex.testmanager.model.mapper.changehistory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * In case a get method for an Entity must be tracked by change history, a ChangeHistoryAttribute must be
 * specified.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ChangeHistoryAttribute {
	/**
	 * Field Name to be saved in ChangeHistory
	 */
	String value();
}

package com.briledex.testmanager.model.mapper.changehistory;

import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a type that should have the change history enabled with the provided
 * source
 *
 * @see ChangeHistoryEntity.HistorySource
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SaveHistory {
	// Kept at runtime and placed on types. It gives the history source for changes to the
	// annotated type.
	ChangeHistoryEntity.HistorySource source();
}

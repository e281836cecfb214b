/*
 * Runtime-visible method annotation naming a ChangeHistoryMapper subclass and an optional field
 * name, which defaults to an empty string.
 */
package com.briledex.testmanager.model.mapper.changehistory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Mapper {
	Class<? extends ChangeHistoryMapper> value();
	String fieldname() default "";
}

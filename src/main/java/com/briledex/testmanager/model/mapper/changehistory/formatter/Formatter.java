package com.briledex.testmanager.model.mapper.changehistory.formatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes how field value in change history should be formatted.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Formatter {

    // The formatter class applied to the annotated getter's value; runtime retention lets it be
    // read by reflection.
    Class<? extends ChangeHistoryFormatter> value();
}

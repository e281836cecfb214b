/*
 * Field-level marker retained at runtime that carries a mandatory option-value group and an
 * optional projectField name, which defaults to an empty string.
 */
package com.briledex.testmanager.service.validation;

import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OptionValueExists {
    OptionValueEntity.Group group();
    String projectField() default "";
}

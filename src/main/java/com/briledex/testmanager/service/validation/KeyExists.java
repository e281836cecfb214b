/*
 * Field-level marker retained at runtime that names an ActiveObjects entity class; projectField is
 * optional and defaults to an empty string.
 */
package com.briledex.testmanager.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.ao.RawEntity;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyExists {
    Class<? extends RawEntity> entityType();
    String projectField() default "";
}

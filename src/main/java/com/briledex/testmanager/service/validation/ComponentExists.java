/*
 * Marks a DTO field that DTOValidator checks as a component name in a project.
 */
package com.briledex.testmanager.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value must name a Jira component of the project whose key is in the field projectField.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ComponentExists {
    String projectField();
}

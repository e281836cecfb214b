/*
 * Runtime-retained field annotation that tags a field with the CustomFieldEntity category its
 * custom fields belong to.
 */
package com.briledex.testmanager.model;

import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CustomField {
    CustomFieldEntity.CustomFieldCategory category();
}

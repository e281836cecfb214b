/*
 * Lists fields with no accessor that DTOMapper and EntityMapper still handle, but only through a
 * mapping rule that names the field.
 */
package com.briledex.testmanager.model.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names extra fields of an entity interface, such as "issueLinks"; runtime retention lets them be
 * read from the type reflectively.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdditionalMappedField {
    String[] fieldNames();
}

package com.briledex.testmanager.model.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On the setter of a dependent entity's owner: when the owner drops the entity, the entity is
 * deleted rather than detached, after the listener has run with its id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DeleteEntityOnSettingNull {
    // The default listener removes nothing else.
    Class<? extends DeleteRelationshipListener> listener() default DeleteRelationshipListener.class;
}

/*
 * Field-level marker retained at runtime that carries a companion project field name and a folder
 * type, both mandatory because neither has a default.
 */
package com.briledex.testmanager.service.validation;

import com.briledex.testmanager.model.activeobjects.FolderEntity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FolderExists {
    String projectField();
    FolderEntity.FolderType folderType();
}

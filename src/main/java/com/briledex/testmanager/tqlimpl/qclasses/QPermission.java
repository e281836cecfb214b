/*
 * Describes the permission table to Querydsl as a typed path, so query code written against
 * TQLPermission can refer to its ID, project, key, parameter and type columns. Each field builds
 * one column path as the object is constructed, and each accessor hands that same path object
 * back.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLPermission;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QPermission extends EnhancedRelationalPathBase<PermissionEntity> implements TQLPermission<PermissionEntity> {

    /**
     * ID is marked as the primary key, and the builder's result is cast to a raw NumberPath to fit
     * the typed field.
     */
    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    /**
     * PROJECT_ID is a long path, so project filters compare Long values.
     */
    public NumberPath<Long> projectId = createLong("PROJECT_ID");
    public StringPath key = createString("KEY");
    public StringPath parameter = createString("PARAMETER");
    public StringPath type = createString("TYPE");

    public QPermission(String returnTableName) {
        super(PermissionEntity.class, returnTableName);
    }

    public NumberPath<Integer> id() {
        return id;
    }

    public NumberPath<? extends Number> projectId() {
        return projectId;
    }

    public StringPath key() {
        return key;
    }

    @Override
    public StringPath parameter() {
        return parameter;
    }

    @Override
    public StringPath type() {
        return type;
    }
}

/*
 * Maps the saved filter table for Querydsl through TQLSavedFilter, exposing its ID, project ID and
 * owner columns as paths. The paths are created once per instance as its fields are initialised,
 * and each accessor returns its field as is.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLSavedFilter;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.SavedFilterEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QSavedFilter extends EnhancedRelationalPathBase<SavedFilterEntity> implements TQLSavedFilter<SavedFilterEntity> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public NumberPath<Long> projectId = createLong("PROJECT_ID");
    public StringPath owner = createString("OWNER");

    /**
     * The caller supplies the table name, while the entity class is fixed.
     */
    public QSavedFilter(String returnTableName) {
        super(SavedFilterEntity.class, returnTableName);
    }

    public NumberPath<? extends Number> id() {
        return id;
    }

    public NumberPath<? extends Number> projectId() {
        return projectId;
    }

    @Override
    public StringPath owner() {
        return owner;
    }
}

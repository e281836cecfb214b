/*
 * Maps the saved report table for TQLSavedReport queries, giving paths for its ID and project
 * columns and for who created and last updated a report and when. Each column path is built once
 * while the instance's fields are initialised, and the accessors return those same objects.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLSavedReport;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.SavedReportEntity;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

public class QSavedReport extends EnhancedRelationalPathBase<SavedReportEntity> implements TQLSavedReport<SavedReportEntity> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    /**
     * Declared without a type argument, so projectId() hands out an unparameterised NumberPath
     * over the long PROJECT_ID column.
     */
    public NumberPath projectId = createLong("PROJECT_ID");
    public StringPath createdBy = createString("CREATED_BY");
    /**
     * CREATED_ON and UPDATED_ON are read as java.util.Date values, unlike the LocalDateTime date
     * paths in QTestPlan.
     */
    public DatePath<Date> createdOn = createDate("CREATED_ON", Date.class);
    public StringPath updatedBy = createString("UPDATED_BY");
    public DatePath<Date> updatedOn = createDate("UPDATED_ON", Date.class);

    public QSavedReport(String returnTableName) {
        super(SavedReportEntity.class, returnTableName);
    }

    public NumberPath<? extends Number> id() {
        return id;
    }

    public NumberPath<? extends Number> projectId() {
        return projectId;
    }

    @Override
    public StringPath createdBy() {
        return createdBy;
    }

    public DatePath<Date> createdOn() {
        return createdOn;
    }

    @Override
    public StringPath updatedBy() {
        return updatedBy;
    }

    public DatePath<Date> updatedOn() {
        return updatedOn;
    }
}

/*
 * Maps the test plan table for TQLTestPlan queries: archive flag, audit columns, name, objective,
 * project, key, owner, and links to a folder and a status. The folder and status links each pair
 * an integer ID column with a foreign key to the target's ID column, and the status key points at
 * OptionValueEntity rows as in QTestCase. Paths are created as fields initialise, in declaration
 * order, and each accessor returns its field unchanged.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTestPlan;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.time.LocalDateTime;

public class QTestPlan extends EnhancedRelationalPathBase<TestPlanEntity> implements TQLTestPlan<TestPlanEntity> {
    public BooleanPath archived = createBoolean("ARCHIVED");
    public StringPath createdBy = createString("CREATED_BY");
    /**
     * Creation and update times are read as java.time.LocalDateTime, not java.util.Date as in
     * QTestCase and QSavedReport, so values compared against these paths must be LocalDateTime as
     * well.
     */
    public DatePath<LocalDateTime> createdOn = createDate("CREATED_ON", LocalDateTime.class);
    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public StringPath name = createString("NAME");
    public StringPath objective = createString("OBJECTIVE");
    /**
     * PROJECT_ID is built as an integer path here, and the field is raw, so projectId() returns a
     * NumberPath with no type argument.
     */
    public NumberPath projectId = createInteger("PROJECT_ID");
    public StringPath key = createString("KEY");
    public StringPath owner = createString("OWNER");
    public StringPath updatedBy = createString("UPDATED_BY");
    public DatePath<LocalDateTime> updatedOn = createDate("UPDATED_ON", LocalDateTime.class);
    public NumberPath<Integer> folderId = createInteger("FOLDER_ID");
    /**
     * Raw key on FOLDER_ID pointing at the target's ID column; it reads folderId while
     * initialising, so it must stay below that field.
     */
    public ForeignKey folder = createForeignKey(folderId, "ID");
    public final NumberPath<Integer> statusId = createInteger("STATUS_ID");
    /**
     * Links STATUS_ID to the ID of an OptionValueEntity row, the entity QStatus maps.
     */
    public final ForeignKey<OptionValueEntity> status = createForeignKey(statusId, "ID");

    /**
     * Only a table name is taken; unlike QStatus and QTestCase, there is no alias form.
     */
    public QTestPlan(String returnTableName) {
        super(TestPlanEntity.class, returnTableName);
    }

    @Override
    public BooleanPath archived() {
        return archived;
    }

    @Override
    public StringPath createdBy() {
        return createdBy;
    }

    @Override
    public DatePath<LocalDateTime> createdOn() {
        return createdOn;
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public StringPath name() {
        return name;
    }

    @Override
    public StringPath objective() {
        return objective;
    }

    @Override
    public NumberPath projectId() {
        return projectId;
    }

    @Override
    public StringPath key() {
        return key;
    }

    @Override
    public StringPath owner() {
        return owner;
    }

    public StringPath ownerAid() {
        return null;
    }

    @Override
    public StringPath updatedBy() {
        return updatedBy;
    }

    public DatePath<LocalDateTime> updatedOn() {
        return updatedOn;
    }

    @Override
    public NumberPath<Integer> folderId() {
        return folderId;
    }

    public ForeignKey folder() {
        return folder;
    }

    @Override
    public NumberPath<Integer> statusId() {
        return statusId;
    }

    @Override
    public ForeignKey status() {
        return status;
    }

}

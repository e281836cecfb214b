/*
 * Maps the attachment table to Querydsl paths so query code can build expressions on its columns
 * through the TQLAttachment accessors. Each public field creates one column path when an instance
 * is built, and each accessor returns that same field. Expressions taken from one instance
 * therefore all refer to the table name given to its constructor. Two foreign keys tie the result
 * and script-result id columns to an ID column.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLAttachment;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.time.LocalDateTime;

public class QAttachment extends EnhancedRelationalPathBase<AttachmentEntity> implements TQLAttachment<AttachmentEntity> {

    /**
     * Built through the column builder so the ID column is flagged as primary key; the raw cast
     * gives it the NumberPath type.
     */
    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public NumberPath<Long> projectId = createLong("PROJECT_ID");
    public final StringPath name = createString("NAME");
    public final NumberPath<Integer> testResultId  = createInteger("TEST_RESULT_ID");
    /**
     * Field initializers run in source order and this key reads testResultId by simple name, so
     * that field must stay declared above this line.
     */
    public final ForeignKey testResult = createForeignKey(testResultId, "ID");
    public final NumberPath<Integer> testScriptResultId  = createInteger("TEST_SCRIPT_RESULT_ID");
    public final ForeignKey testScriptResult = createForeignKey(testScriptResultId, "ID");
    public final StringPath fileName = createString("FILE_NAME");
    /**
     * The column is created as a Long, but the field is typed with a wildcard, so callers see only
     * some Number subtype.
     */
    public final NumberPath<? extends Number> fileSize = createLong("FILE_SIZE");
    public final StringPath mimeType = createString("MIME_TYPE");
    /**
     * Mapped to LocalDateTime, unlike the java.util.Date columns of the other tables in this
     * package.
     */
    public final DatePath<LocalDateTime> createdOn = createDate("CREATED_ON", LocalDateTime.class);
    public final BooleanPath temporary = createBoolean("TEMPORARY");
    public final StringPath userKey = createString("USER_KEY");

    public QAttachment(String tableName) {
        super(AttachmentEntity.class, tableName);
    }


    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Long> projectId() {
        return projectId;
    }

    @Override
    public StringPath name() {
        return name;
    }

    @Override
    public NumberPath<Integer> testResultId() {
        return testResultId;
    }

    public ForeignKey testResult() {
        return testResult;
    }

    @Override
    public NumberPath<Integer> testScriptResultId() {
        return testScriptResultId;
    }

    public ForeignKey testScriptResult() {
        return testScriptResult;
    }

    @Override
    public StringPath fileName() {
        return fileName;
    }

    @Override
    public NumberPath<? extends Number> fileSize() {
        return fileSize;
    }

    @Override
    public StringPath mimeType() {
        return mimeType;
    }

    @Override
    public DatePath<LocalDateTime> createdOn() {
        return createdOn;
    }

    @Override
    public BooleanPath temporary() {
        return temporary;
    }

    @Override
    public StringPath userKey() {
        return userKey;
    }

}

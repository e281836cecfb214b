/*
 * Maps the comment table's ID and its created-by, created-on, updated-by and updated-on columns to
 * Querydsl paths returned by the TQLComment accessors. Every path is created once with the
 * instance.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLComment;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.CommentEntity;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

public class QComment extends EnhancedRelationalPathBase<CommentEntity> implements TQLComment<CommentEntity> {

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    public StringPath createdBy = this.createString("CREATED_BY");
    /**
     * Created and updated timestamps are both mapped to java.util.Date.
     */
    public DatePath<Date> createdOn = this.createDate("CREATED_ON", Date.class);
    public StringPath updatedBy = this.createString("UPDATED_BY");
    public DatePath<Date> updatedOn = this.createDate("UPDATED_ON", Date.class);

    /**
     * The table name given here is the one every path of this instance is bound to.
     */
    public QComment(String tableName) {
        super(CommentEntity.class, tableName);
    }

    public NumberPath<Integer> id() {
        return id;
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

/*
 * Maps the label table's ID, NAME and PROJECT_ID columns to Querydsl paths returned by the
 * TQLLabel accessors, all bound to the constructor's table name.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLLabel;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QLabel extends EnhancedRelationalPathBase<LabelEntity> implements TQLLabel<LabelEntity> {

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath name = this.createString("NAME");
    /**
     * Raw path over a Long column, so the project id's number type isn't checked at compile time.
     */
    public NumberPath projectId = this.createLong("PROJECT_ID");

    public QLabel(String tableName) {
        super(LabelEntity.class, tableName);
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
    public NumberPath projectId() {
        return projectId;
    }


}

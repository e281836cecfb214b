/*
 * Maps the custom field table to Querydsl paths: category, name, type, an archived flag, a project
 * id and an INDEX column, each returned by a TQLCustomField accessor. All paths are created with
 * the instance and bound to the table name given to the constructor.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLCustomField;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QCustomField extends EnhancedRelationalPathBase<CustomFieldEntity> implements TQLCustomField<CustomFieldEntity> {

    /**
     * Flagged as primary key by the column builder, then cast to a raw NumberPath to fit the
     * declared type.
     */
    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    public StringPath category = this.createString("CATEGORY");
    public StringPath name     = this.createString("NAME");
    public StringPath type     = this.createString("TYPE");
    public BooleanPath archived= this.createBoolean("ARCHIVED");
    /**
     * Project ids are Long here, while the row id is Integer.
     */
    public NumberPath<Long> projectId = this.createLong("PROJECT_ID");
    public NumberPath<Integer> index = this.createInteger("INDEX");

    public QCustomField(String tableName) {
        super(CustomFieldEntity.class, tableName);
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public StringPath category() {
        return category;
    }

    @Override
    public StringPath name() {
        return name;
    }

    @Override
    public StringPath type() {
        return type;
    }

    @Override
    public BooleanPath archived() {
        return archived;
    }

    @Override
    public NumberPath<Long> projectId() {
        return projectId;
    }

    @Override
    public NumberPath<Integer> index() {
        return index;
    }

}

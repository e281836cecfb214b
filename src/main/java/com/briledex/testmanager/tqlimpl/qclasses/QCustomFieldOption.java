/*
 * Maps the custom field option table to Querydsl paths returned by the TQLCustomFieldOption
 * accessors. It covers an option's name and archived flag, plus a CUSTOM_FIELD_ID column with a
 * foreign key.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLCustomFieldOption;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

public class QCustomFieldOption extends EnhancedRelationalPathBase<CustomFieldOptionEntity> implements TQLCustomFieldOption<CustomFieldOptionEntity> {


    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    public StringPath name     = this.createString("NAME");
    public BooleanPath archived= this.createBoolean("ARCHIVED");
    public NumberPath<Integer> customFieldId = this.createInteger("CUSTOM_FIELD_ID");
    /**
     * Built from customFieldId by simple name, so that field must stay declared above it. The key
     * points at an ID column and is exposed through customField() for joins.
     */
    public ForeignKey customField = this.createForeignKey(customFieldId, "ID");
    
    public QCustomFieldOption(String tableName) {
        super(CustomFieldOptionEntity.class, tableName);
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
    public BooleanPath archived() {
        return archived;
    }

    @Override
    public NumberPath<Integer> customFieldId() {
        return customFieldId;
    }

    @Override
    public ForeignKey customField() {
        return customField;
    }

}

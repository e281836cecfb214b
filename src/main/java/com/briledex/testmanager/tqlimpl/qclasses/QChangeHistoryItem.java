/*
 * Maps the change history item table to Querydsl paths: field name, custom field type, and
 * original and new values as string columns. It also holds a CHANGE_HISTORY_ID column with a
 * foreign key to an ID column. The accessors return the fields created with the instance.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLChangeHistoryItem;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryItemEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

public class QChangeHistoryItem extends EnhancedRelationalPathBase<ChangeHistoryItemEntity> implements TQLChangeHistoryItem<ChangeHistoryItemEntity> {

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    public NumberPath<Integer> changeHistoryId = this.createInteger("CHANGE_HISTORY_ID");
    /**
     * Reads this.changeHistoryId, which initializers fill in source order; if that field were
     * declared below this one, the key would receive null instead of failing to compile.
     */
    public final ForeignKey<OptionValueEntity> changeHistory = this.createForeignKey(this.changeHistoryId, "ID");
    public StringPath customFieldType = this.createString("CUSTOM_FIELD_TYPE");
    public StringPath fieldName = this.createString("FIELD_NAME");
    /**
     * Both new and original values are string columns, whatever the type of the field they
     * describe.
     */
    public StringPath newValue = this.createString("NEW_VALUE");
    public StringPath originalValue = this.createString("ORIGINAL_VALUE");

    public QChangeHistoryItem(String tableName) {
        super(ChangeHistoryItemEntity.class, tableName);
    }

    public NumberPath<? extends Number> id() {
        return id;
    }

    public NumberPath<? extends Number> changeHistoryId() {
        return changeHistoryId;
    }

    public ForeignKey changeHistory() {
        return changeHistory;
    }

    @Override
    public StringPath customFieldType() {
        return customFieldType;
    }

    @Override
    public StringPath fieldName() {
        return fieldName;
    }

    @Override
    public StringPath newValue() {
        return newValue;
    }

    @Override
    public StringPath originalValue() {
        return originalValue;
    }


}

/*
 * Maps the change history table's ID, SOURCE, SOURCE_ID, TYPE, HISTORY_DATE and USER_KEY columns
 * to Querydsl paths exposed through the TQLChangeHistory accessors. Each accessor returns the path
 * field created with the instance, so every expression refers to the table name passed to the
 * constructor.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLChangeHistory;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.Date;

public class QChangeHistory extends EnhancedRelationalPathBase<ChangeHistoryEntity> implements TQLChangeHistory<ChangeHistoryEntity> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public StringPath source = createString("SOURCE");
    public NumberPath<Integer> sourceId = createInteger("SOURCE_ID");
    public StringPath type = createString("TYPE");
    /**
     * Mapped to java.util.Date, so comparisons against this column take Date values.
     */
    public DatePath<Date> historyDate = createDate("HISTORY_DATE", Date.class);
    public StringPath userKey = createString("USER_KEY");

    public QChangeHistory(String tableName) {
        super(ChangeHistoryEntity.class, tableName);
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public StringPath source() {
        return source;
    }

    /**
     * Returns the Integer path widened to a wildcard number type.
     */
    @Override
    public NumberPath<? extends Number> sourceId() {
        return sourceId;
    }

    @Override
    public StringPath type() {
        return type;
    }

    @Override
    public DatePath<Date> historyDate() {
        return historyDate;
    }

    @Override
    public StringPath userKey() {
        return userKey;
    }


}

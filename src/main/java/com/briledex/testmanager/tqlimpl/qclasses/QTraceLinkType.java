/*
 * Maps the trace-link type table to QueryDSL paths for its integer primary key, name and system
 * key. They are exposed through TQLTraceLinkType so query code can filter or join on link types
 * without referring to this class.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTraceLinkType;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QTraceLinkType extends EnhancedRelationalPathBase<TraceLinkTypeEntity> implements TQLTraceLinkType<TraceLinkTypeEntity> {
    public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath name = createString("NAME");
    public final StringPath systemKey = createString("SYSTEM_KEY");

    /**
     * The caller supplies the physical table name that the paths are qualified with.
     */
    public QTraceLinkType(String tableName) {
        super(TraceLinkTypeEntity.class, tableName);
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
    public StringPath systemKey() {
        return systemKey;
    }
}

// Stand-in for the host's library (Pocketknife QueryDSL): written from the plug-in's use of it.
package com.atlassian.pocketknife.spi.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/**
 * A QueryDSL table over an Active Objects table, named by its full table name. Each column path
 * is created under its column name and registered as a column of the table. Without an alias the
 * table is referred to by its own name.
 */
public class EnhancedRelationalPathBase<T> extends RelationalPathBase<T> {

    public EnhancedRelationalPathBase(Class<? extends T> type, String tableName) {
        this(type, tableName, tableName);
    }

    public EnhancedRelationalPathBase(Class<? extends T> type, String tableName, String alias) {
        // The schema is always PUBLIC in this stub, while Pocketknife looks up the table's schema
        // and name case in the host's database.
        super(type, alias, "PUBLIC", tableName);
    }

    /** Builds a column path, optionally as the table's primary key. */
    public class ColumnBuilder<P extends Path<?>> {
        private final P path;

        ColumnBuilder(P path) {
            this.path = path;
        }

        public ColumnBuilder<P> asPrimaryKey() {
            createPrimaryKey(path);
            return this;
        }

        public P build() {
            return path;
        }
    }

    protected ColumnBuilder<NumberPath<Integer>> createIntegerCol(String columnName) {
        return new ColumnBuilder<>(createInteger(columnName));
    }

    private <P extends Path<?>> P column(P path, String columnName) {
        return addMetadata(path, ColumnMetadata.named(columnName));
    }

    protected NumberPath<Integer> createInteger(String columnName) {
        return column(createNumber(columnName, Integer.class), columnName);
    }

    protected NumberPath<Long> createLong(String columnName) {
        return column(createNumber(columnName, Long.class), columnName);
    }

    protected NumberPath<Double> createDouble(String columnName) {
        return column(createNumber(columnName, Double.class), columnName);
    }

    @Override
    protected StringPath createString(String columnName) {
        return column(super.createString(columnName), columnName);
    }

    @Override
    protected BooleanPath createBoolean(String columnName) {
        return column(super.createBoolean(columnName), columnName);
    }

    @Override
    protected <A extends Comparable> DatePath<A> createDate(String columnName, Class<? super A> type) {
        return column(super.createDate(columnName, type), columnName);
    }
}

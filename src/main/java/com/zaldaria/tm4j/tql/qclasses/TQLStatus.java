/*
 * Declares one set of column paths shared by many lookup-style tables; TQLTables builds eleven
 * constants of this single interface, so every one of them must offer the same id, text, project,
 * ordering and default columns.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.core.types.Path;
import com.querydsl.sql.RelationalPath;

public interface TQLStatus<T> extends RelationalPath<T> {

    /** Every column of the table, as QueryDSL\'s RelationalPathBase gives them. */
    Path<?>[] all();
    NumberPath<? extends Number> id();
    StringPath name();
    StringPath description();
    StringPath color();
    StringPath i18nKey();
    StringPath group();
    NumberPath<? extends Number> projectId();
    StringPath iconClass();
    /**
     * index is numeric and isDefault is a BooleanPath, so filters on them use number and boolean
     * operations.
     */
    NumberPath<? extends Number> index();
    BooleanPath isDefault();
}

/*
 * Maps the table of option values that TQLStatus queries treat as statuses. It gives paths for ID,
 * name, description, colour, translation key, group, project, icon class, sort index and default
 * flag. It is built with a table alias as well as a name. QTestCase and QTestPlan link their
 * STATUS_ID columns to this same entity type, OptionValueEntity, through foreign keys on its ID
 * column.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLStatus;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QStatus extends EnhancedRelationalPathBase<OptionValueEntity> implements TQLStatus<OptionValueEntity> {

    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath name = createString("NAME");
    public final StringPath description = createString("DESCRIPTION");
    public final StringPath color = createString("COLOR");
    public final StringPath i18nKey = createString("I18N_KEY");
    public final StringPath group = createString("GROUP");
    public NumberPath<Long> projectId = createLong("PROJECT_ID");
    public final StringPath iconClass = createString("ICON_CLASS");
    /**
     * INDEX is an integer path, so ordering by it compares numbers, for example 2 before 10, not
     * text.
     */
    public NumberPath<Integer> index = createInteger("INDEX");
    public final BooleanPath isDefault = createBoolean("DEFAULT");

    /**
     * The alias is passed through with the table name, so two QStatus instances over the same
     * table can be told apart within one query.
     */
    public QStatus(final String returnTableName, final String returnTableAlias) {
        super(OptionValueEntity.class, returnTableName, returnTableAlias);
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
    public StringPath description() {
        return description;
    }

    @Override
    public StringPath color() {
        return color;
    }

    @Override
    public StringPath i18nKey() {
        return i18nKey;
    }

    @Override
    public StringPath group() {
        return group;
    }

    @Override
    public NumberPath<Long> projectId() {
        return projectId;
    }

    public StringPath iconClass() {
        return iconClass;
    }

    @Override
    public NumberPath<Integer> index() {
        return index;
    }

    @Override
    public BooleanPath isDefault() {
        return isDefault;
    }
}

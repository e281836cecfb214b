/*
 * Maps the BDD script table, an ID primary key and a TEXT column, to Querydsl paths exposed
 * through the TQLBDDScript accessors.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLBDDScript;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QBDDScript extends EnhancedRelationalPathBase<BDDScriptEntity> implements TQLBDDScript<BDDScriptEntity> {
    private static final long serialVersionUID = 582559647680990170L;

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath text = this.createString("TEXT");

    /**
     * Accepts a subtype of the entity class; the raw cast lets it pass where the superclass
     * expects the exact generic type.
     */
    public QBDDScript(Class<? extends BDDScriptEntity> type, String logicalTableName) {
        super((Class) type, logicalTableName);
    }

    public QBDDScript(String logicalTableName) {
        super(BDDScriptEntity.class, logicalTableName);
    }

    /**
     * Declared with a wildcard number type, though the field holds an Integer path.
     */
    @Override
    public NumberPath<? extends Number> id() {
        return id;
    }

    @Override
    public StringPath text() {
        return text;
    }
}

/*
 * Supplies the custom-field lookup that the TQL order-by logic needs, running it through the
 * database accessor handed to the base class.
 */
package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.helpers.TQLConstants;
import com.zaldaria.tm4j.tql.parser.orderBy.TQLOrderBy;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class TQLOrderByImpl extends TQLOrderBy {

    public TQLOrderByImpl(TQLDatabaseAccessor databaseAccessor) {
        super(databaseAccessor);
    }

    @Override
    public List<Tuple> loadCustomFields(String customFieldName, TQLConstants.CustomFieldCategory customFieldCategory, Number projectId) {
        // Selects the id and type of non-archived custom fields whose name, category and project
        // all match; Querydsl combines the chained where calls with AND. The category enum is
        // compared by its toString form. Every matching row is returned, so the list may be empty
        // or hold several tuples.
        return databaseAccessor.run((sqlQueryFactory) -> {
            SQLQuery<Tuple> query = sqlQueryFactory.select(
                    TQLTables.CUSTOM_FIELD.id(),
                    TQLTables.CUSTOM_FIELD.type()
            ).from(TQLTables.CUSTOM_FIELD)
                    .where(TQLTables.CUSTOM_FIELD.name().eq(customFieldName))
                    .where(TQLTables.CUSTOM_FIELD.category().eq(customFieldCategory.toString()))
                    .where(TQLTables.CUSTOM_FIELD.archived().isFalse())
                    .where(TQLTables.CUSTOM_FIELD.projectId().eq(projectId));
            return query.fetch();
        });
    }
}

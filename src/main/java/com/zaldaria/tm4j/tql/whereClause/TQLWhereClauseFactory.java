/*
 * Contract for resolving a condition to its where-clause; the database accessor is supplied
 * separately through its setter.
 */
package com.zaldaria.tm4j.tql.whereClause;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;

public interface TQLWhereClauseFactory {

    void setDatabaseAccessor(TQLDatabaseAccessor databaseAccessor);

    TQLWhereClause factory(TQLCondition condition);
}

/*
 * Inner-joins a given query from test cases to BDD scripts through the test case's script link,
 * matching only rows whose script type equals the BDD script table name.
 */
package com.briledex.testmanager.tqlimpl.join;

import com.zaldaria.tm4j.tql.join.TQLJoinBuilder;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.sql.SQLQuery;

public class TQLJoinBuilderForBDDScript implements TQLJoinBuilder {
    @Override
    public SQLQuery build(SQLQuery sqlQuery) {
        return (SQLQuery) sqlQuery.innerJoin(TQLTables.TEST_CASE.testScript(), TQLTables.BDDSCRIPT)
                .on(TQLTables.TEST_CASE.testScriptType().eq(TQLTables.BDDSCRIPT.getTableName()));
    }
}

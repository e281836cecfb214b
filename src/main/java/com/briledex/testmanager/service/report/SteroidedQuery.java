/*
 * Extends an Active Objects Query with SQL the base query cannot express: LIKE filters, EXISTS and
 * NOT EXISTS subqueries, one joined subquery, a MAX column, ORDER BY with LOWER, and GROUP BY on
 * an alias-qualified column. Builder methods only record statements in fields. toSQL renders the
 * base SQL, and proccessCustomSQL then splices each recorded fragment into that string by finding
 * keywords such as WHERE, JOIN (SELECT, LIMIT, or the QUERY_INNER and ROWNUM wrappers. Column
 * names are rendered through the provider's non-public processOnClause so their quoting follows
 * the dialect. After splicing, setCustomParameters puts the placeholder values of the new
 * fragments into the where parameters.
 */
package com.briledex.testmanager.service.report;

import com.google.common.base.Joiner;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.java.ao.DatabaseProvider;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.info.EntityInfo;

import org.apache.commons.lang3.ArrayUtils;

public class SteroidedQuery extends Query {

    /**
     * Each entry becomes one EXISTS or NOT EXISTS clause ANDed into the outer WHERE, with its
     * nested entries ORed beside it.
     */
    private final ArrayList<WhereExistsStatement> whereExists = new ArrayList<>();
    /**
     * Each entry is inserted directly after a WHERE keyword, so a LIKE added later ends up before
     * earlier ones in the SQL text.
     */
    private final ArrayList<WhereLikeStatement> whereLike = new ArrayList<>();
    /**
     * Only one joined subquery is kept, and setJoin replaces any earlier one; the same single-slot
     * rule holds for the three fields below.
     */
    private SubqueryJoinStatement join;
    private MaxFieldStatement maxField;
    private OrderByLowerStatement orderByLower;
    private GroupByWithAliasStatement groupByWithAlias;

    /**
     * Copies type, fields, where clause and parameters, table type, grouping, ordering, limit,
     * offset, joins and aliases from the given query. The field list is joined with commas because
     * the super constructor takes it as one string.
     */
    public SteroidedQuery(Query query) {
        super(query.getType(), Joiner.on(",").join(query.getFields()));

        super.setWhereClause(query.getWhereClause());
        super.setWhereParams(query.getWhereParams());
        super.setTableType(query.getTableType());
        super.setGroupClause(query.getGroupClause());
        super.setOrderClause(query.getOrderClause());
        super.setLimit(query.getLimit());
        super.setOffset(query.getOffset());
        for (Map.Entry<Class<? extends RawEntity<?>>, String> joinEntry : query.getJoins().entrySet()) {
            super.join(joinEntry.getKey(), joinEntry.getValue());
        }

        Map<Class<? extends RawEntity<?>>,String> aliases = null;

        // The aliases are read from Query's private field by reflection; if that fails, the stack
        // trace is printed and the copy has no aliases.
        try {
            Field aliasesField = Query.class.getDeclaredField("aliases");
            aliasesField.setAccessible(true);
            aliases = (Map<Class<? extends RawEntity<?>>, String>) aliasesField.get(query);

        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }

        if (aliases != null) {
            for (Map.Entry<Class<? extends RawEntity<?>>, String> aliasEntry : aliases.entrySet()) {
                super.alias(aliasEntry.getKey(), aliasEntry.getValue());
            }
        }
    }

    /**
     * Called at the end of each rendering, after the SQL is spliced. Each LIKE statement snapshots
     * the parameters it found on its first run and afterwards always sets [its values] + snapshot.
     * With value "Login", two fields and base params [5], the result is ["%login%", "%login%", 5].
     * A second LIKE snapshots after the first, giving [like2, like1, base], which matches its text
     * standing first after WHERE. On re-rendering, the same array is rebuilt from the snapshots.
     */
    private void setCustomParameters() {
        for (WhereLikeStatement whereLikeStatement : whereLike) {
            if (!whereLikeStatement.parametersSet) {
                whereLikeStatement.originalParameters = getWhereParams();
                whereLikeStatement.parametersSet = true;
            }
            String statementValue = "%" + whereLikeStatement.value.toLowerCase() + "%";
            ArrayList<Object> statementParameters = new ArrayList<>();
            statementParameters.add(statementValue);
            if (whereLikeStatement.fieldName2 != null) {
                statementParameters.add(statementValue);
            }
            setWhereParams(ArrayUtils.addAll(statementParameters.toArray(), whereLikeStatement.originalParameters));
        }

        for (WhereExistsStatement statement : whereExists) {
            // With LIKE statements present, the array is rebuilt above from each LIKE snapshot, so
            // re-adding EXISTS values here does not pile up.
            if (statement.parametersSet && whereLike.isEmpty()) {
                continue;
            }
            statement.parametersSet = true;
            // A statement's own subquery parameters come first, followed by those of its ORed
            // nested statements, in the same order as their clauses.
            Object[] statementParams = statement.subquery.getWhereParams();
            for (WhereExistsStatement nestedStatement : statement.nestedStatements) {
                statementParams = ArrayUtils.addAll(statementParams, nestedStatement.subquery.getWhereParams());
            }
            setWhereParams(QueryUtils.toParameterArray(statementParams, getWhereParams()));
        }
        // Join subquery parameters are put before the current ones. They already contain the
        // subquery's own custom values, because proccessCustomSQL ran on the subquery earlier.
        if (join != null && (!join.parametersSet || !whereLike.isEmpty())) {
            join.parametersSet = true;
            setWhereParams(ArrayUtils.addAll(join.subquery.getWhereParams(), getWhereParams()));
        }
    }

    @Override
    protected <K> String toSQL(EntityInfo<? extends RawEntity<K>, K> entityInfo, DatabaseProvider provider, TableNameConverter converter, boolean count) {
        // The base class renders the standard SQL, and the custom fragments are spliced in
        // afterwards.
        String sql = super.toSQL(entityInfo, provider, converter, count);
        return proccessCustomSQL(entityInfo, provider, converter, count, sql);
    }

    /**
     * Steps run in a fixed order: LIKE, EXISTS, JOIN, MAX, ORDER BY, GROUP BY, then parameters.
     * EXISTS uses the first WHERE after the LIKE clauses have been placed there, and MAX needs the
     * JOIN (SELECT text the join step writes.
     */
    private <K> String proccessCustomSQL(EntityInfo<? extends RawEntity<K>, K> entityInfo, DatabaseProvider provider, TableNameConverter converter, boolean count, String sql) {
        for (WhereLikeStatement whereLikeStatement : whereLike) {
            String likeClause = getLikeClause(provider, whereLikeStatement);
            // For paged SQL wrapped as an inner query, the clause goes after the last WHERE before
            // the closing ") QUERY_INNER WHERE", which is inside the inner query rather than in
            // the outer filter.
            if (sql.contains("QUERY_INNER")) {
                String str = ") QUERY_INNER WHERE";
                int index = sql.substring(0, sql.lastIndexOf(str)).lastIndexOf("WHERE") + "WHERE".length();
                sql = sql.substring(0, index) + likeClause + "AND" + sql.substring(index);

            } else if (sql.contains("ROWNUM")) {
                String str = ") WHERE";
                int index = sql.substring(0, sql.lastIndexOf(str)).lastIndexOf("WHERE") + "WHERE".length();
                sql = sql.substring(0, index) + likeClause + "AND" + sql.substring(index);

            } else {
                // Without wrappers the last WHERE is used. "... WHERE a = ?" becomes "... WHERE
                // LOWER(x) LIKE ? AND a = ?", and SQL with no WHERE gets " WHERE" plus the clause
                // appended.
                String str = "WHERE";
                int index = sql.lastIndexOf(str);

                if (index < 0) {
                    sql = sql + " " + str + " " + likeClause;
                } else {
                    index += str.length();
                    sql = sql.substring(0, index) + likeClause + "AND" + sql.substring(index);
                }
            }
        }

        for (WhereExistsStatement statement : whereExists) {
            ArrayList<String> processedClauses = new ArrayList<>();
            processedClauses.add(processWhereExistsStatement(entityInfo, provider, converter, count, statement));

            for (WhereExistsStatement nestedStatement : statement.nestedStatements) {
                processedClauses.add(processWhereExistsStatement(entityInfo, provider, converter, count, nestedStatement));
            }

            // One clause is used bare; several become "( EXISTS (...) OR NOT EXISTS (...))".
            String processedStatement = processedClauses.size() == 1 ? processedClauses.get(0)
                    : "(" + Joiner.on(" OR ").join(processedClauses) + ")";

            String where = "WHERE";
            int i = sql.indexOf(where);

            if (i < 0) {
                sql += " " + where + " " + processedStatement;

            } else {
                sql = sql.substring(0, i + where.length())
                        + processedStatement + " AND" + sql.substring(i + where.length());
            }
        }

        if (join != null) {
            String subsql = provider.renderQuery(join.subquery, converter, false);
            // The subquery's own custom fragments are applied to its rendered SQL before it is
            // embedded.
            subsql = join.subquery.proccessCustomSQL(entityInfo, provider, converter, count, subsql);

            // The JOIN is placed before the first WHERE, or at the end when there is none.
            int joinStart = sql.indexOf("WHERE") > 0 ? sql.indexOf("WHERE") : sql.length();
            sql = sql.substring(0, joinStart)
                    + " JOIN (" + subsql + ") "
                    + join.alias + " ON "
                    + processOnClause(provider, join.on)
                    + (join.onAnd != null ? " AND " + removeQuoteFromJoinAlias(processOnClause(provider, join.onAnd)) : "")
                    + " "
                    + sql.substring(joinStart);
        }

        if (maxField != null) {
            String str = "JOIN (SELECT ";
            int i = sql.indexOf(str);
            // processOnClause rewrites a condition, so a lone column is passed as "f = f" and the
            // part before " = " is kept. This pattern is used for every rendered column in this
            // class.
            String renderedMaxField = processOnClause(provider, maxField.field + " = " + maxField.field).split(" = ")[0];

            // The MAX column is added as the first item of the first "JOIN (SELECT " list, so a
            // join subquery has to be present.
            sql = sql.substring(0, i + str.length())
                    + ("MAX(") + renderedMaxField + ") AS " + maxField.alias + ", "
                    + sql.substring(i + str.length());
        }

        if (orderByLower != null) {
            ArrayList<String> processedWithoutLowerFields = new ArrayList<>();
            for (String field : orderByLower.withoutLowerAndManyFields) {
                processedWithoutLowerFields.add(processOnClause(provider, field + " = " + field).split(" = ")[0]);
            }
            String processedWithLower = orderByLower.withLower != null
                                        ? processOnClause(provider, orderByLower.withLower + " = " + orderByLower.withLower).split(" = ")[0]
                                        : null;
            // With withLower "name" and other fields [ID, KEY], this builds " ORDER BY
            // LOWER(name), ID, KEY", using the rendered column forms.
            String orderByStatement = " ORDER BY "
                    + (processedWithLower != null ? "LOWER(" + processedWithLower + "), " : "")
                    + Joiner.on(", ").join(processedWithoutLowerFields);

            sql = addOrderClause(sql, orderByStatement);
        }

        if (groupByWithAlias != null) {
            String aliasDotField = groupByWithAlias.alias + "." + groupByWithAlias.field;
            String aliasUnderscoreField = groupByWithAlias.alias + "_" + groupByWithAlias.field;
            String processedUnderscoreClause = processOnClause(provider, aliasUnderscoreField + " = " + aliasUnderscoreField).split(" = ")[0];
            String processedDotClause = processOnClause(provider, aliasDotField + " = " + aliasDotField).split(" = ")[0];

            // groupByWithAlias registered alias_field with the base query, so the rendered "GROUP
            // BY t_ID" is replaced by "GROUP BY t.ID" for alias t and field ID.
            sql = sql.replace("GROUP BY " + processedUnderscoreClause, "GROUP BY " + processedDotClause);
        }

        setCustomParameters();

        return sql;
    }

    private <K> String processWhereExistsStatement(EntityInfo<? extends RawEntity<K>, K> entityInfo, DatabaseProvider provider, TableNameConverter converter, boolean count, WhereExistsStatement statement) {
        String subsql;
        String where = "WHERE";
        // A SteroidedQuery subquery goes through its own toSQL so its custom fragments are
        // included; a plain Query is rendered by the provider.
        if (statement.subquery instanceof SteroidedQuery) {
            subsql = ((SteroidedQuery) statement.subquery).toSQL(entityInfo, provider, converter, false);
        } else {
            subsql = provider.renderQuery(statement.subquery, converter, false);
        }
        // The ON condition that links the subquery to the outer query is put after the subquery's
        // last WHERE and ANDed with what follows, or appended with a new WHERE.
        int i = subsql.lastIndexOf(where);
        if (i < 0) {
            subsql = subsql + " " + where + " " + processOnClause(provider, statement.on);
        } else {
            subsql = subsql.substring(0, i + where.length()) + " " + processOnClause(provider, statement.on)
                    + " AND" + subsql.substring(i + where.length());
        }
        return (statement.exists ? " EXISTS" : " NOT EXISTS") + " (" + subsql + ")";
    }

    /**
     * generating '(LOWER(site.ID) LIKE ? OR LOWER(site.name) LIKE ?)' like clause
     */
    private String getLikeClause(DatabaseProvider provider, WhereLikeStatement whereLikeStatement) {
        String renderedField1 = processOnClause(provider, whereLikeStatement.fieldName1 + " = " + whereLikeStatement.fieldName1).split(" = ")[0];
        String field1LikeStatement = " LOWER(" + renderedField1 + ") LIKE ? ";

        // The two-field form has two placeholders, which is why setCustomParameters adds the value
        // twice when fieldName2 is set.
        if (whereLikeStatement.fieldName2 == null) {
            return field1LikeStatement;
        }

        String renderedField2 = processOnClause(provider, whereLikeStatement.fieldName2 + " = " + whereLikeStatement.fieldName2).split(" = ")[0];
        String field2LikeStatement = " LOWER(" + renderedField2 + ") LIKE ?";

        return " (" + field1LikeStatement + " OR" + field2LikeStatement + ") ";

    }

    private String addOrderClause(String sql, String orderByStatement) {
        // In the wrapped forms, ORDER BY is placed just before the closing wrapper text, which
        // keeps it inside the inner query.
        if (sql.contains("QUERY_INNER")) {
            String queryInner = ") QUERY_INNER WHERE";
            sql = sql.substring(0,sql.lastIndexOf(queryInner)) + " " + orderByStatement
                    + sql.substring(sql.lastIndexOf(queryInner));

        } else if (sql.contains("ROWNUM")) {
            String rowNum = ") WHERE";
            sql = sql.substring(0, sql.lastIndexOf(rowNum)) + " " + orderByStatement
                    + sql.substring(sql.lastIndexOf(rowNum));

        } else {
            // Otherwise ORDER BY goes before the earlier of LIMIT and OFFSET. "… WHERE x LIMIT 10
            // OFFSET 5" gets it before " LIMIT". It is appended at the end when neither keyword is
            // present, or when the first WHERE comes after one of them.
            int limitIndex = sql.indexOf(" LIMIT");
            int offsetIndex = sql.indexOf(" OFFSET");
            int whereIndex = sql.indexOf(" WHERE");
            int finalIndex;

            if ((limitIndex != -1 && whereIndex > limitIndex)
                    || (offsetIndex != -1 && whereIndex > offsetIndex)) {
                finalIndex = -1;
            } else if (limitIndex == -1) {
                finalIndex = offsetIndex;
            } else if (offsetIndex == -1) {
                finalIndex = limitIndex;
            } else {
                finalIndex = Math.min(limitIndex, offsetIndex);
            }
            if (finalIndex == -1) {
                sql = sql + orderByStatement;
            } else {
                sql = sql.substring(0, finalIndex) + orderByStatement
                        + sql.substring(finalIndex);
            }
        }
        return sql;
    }

    private String removeQuoteFromJoinAlias(String onClause) {
        // Removes the quotes from this one alias column in the join's extra condition, which
        // processOnClause would otherwise leave quoted.
        return onClause.replace("groupedtt.\"MaxDateTime\"", "groupedtt.MaxDateTime");
    }

    private String processOnClause(DatabaseProvider provider, String on) {
        try {
            try {
                // The method is looked up on the provider's superclass, then on the superclass
                // above it if not declared there. invoke still dispatches to any override in the
                // provider's own class. Reflection failures are rethrown as RuntimeException.
                Method processOnClause = provider.getClass().getSuperclass().getDeclaredMethod("processOnClause", String.class);
                processOnClause.setAccessible(true);
                return (String) processOnClause.invoke(provider, on);
            } catch (NoSuchMethodException e) {
                Method processOnClause = provider.getClass().getSuperclass().getSuperclass().getDeclaredMethod("processOnClause", String.class);
                processOnClause.setAccessible(true);
                return (String) processOnClause.invoke(provider, on);
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches rows where either field contains the value, ignoring case.
     */
    public void whereFieldLikeOrLike(String fieldName1, String fieldName2, String value) {
        whereLike.add(new WhereLikeStatement(fieldName1, fieldName2, value));
    }

    public void whereFieldLike(String fieldNameLike, String value) {
        whereLike.add(new WhereLikeStatement(fieldNameLike, null, value));
    }

    public void setJoin(SteroidedQuery subquery, String alias, String on, String onAnd) {
        join = new SubqueryJoinStatement(subquery, alias, on, onAnd);
    }

    public void setMaxField(String field, String alias) {
        this.maxField = new MaxFieldStatement(field, alias);
    }

    public void whereExists(String on, Query subQuery) {
        whereExists.add(new WhereExistsStatement(subQuery, on, true));
    }

    /**
     * Returns the statement so callers can chain orExists or orNotExists onto it.
     */
    public WhereExistsStatement whereExistsComplex(String on, Query subQuery) {
        WhereExistsStatement whereExistsStatement = new WhereExistsStatement(subQuery, on, true);
        whereExists.add(whereExistsStatement);
        return whereExistsStatement;
    }

    public SteroidedQuery whereNotExists(String on, Query subQuery) {
        whereExists.add(new WhereExistsStatement(subQuery, on, false));
        return this;
    }

    public WhereExistsStatement whereNotExistsComplex(String on, Query subQuery) {
        WhereExistsStatement whereExistsStatement = new WhereExistsStatement(subQuery, on, false);
        whereExists.add(whereExistsStatement);
        return whereExistsStatement;
    }

    /**
     * Registers alias_field as the base grouping; proccessCustomSQL later rewrites it to
     * alias.field.
     */
    public SteroidedQuery groupByWithAlias(String alias, String field) {
        this.groupByWithAlias = new GroupByWithAliasStatement(alias, field);
        group(alias + "_" + field);
        return this;
    }

    /**
     * Replaces any earlier ordering; orderBy can then append more columns after withoutLower.
     */
    public SteroidedQuery orderByLower(String withLower, String withoutLower) {
        this.orderByLower = new OrderByLowerStatement(withLower, Arrays.asList(withoutLower));
        return this;
    }

    /**
     * Appends to an existing ordering, so orderByLower("name", "ID").orderBy("KEY") orders by
     * LOWER(name), ID, KEY.
     */
    public SteroidedQuery orderBy(String field) {
        if (this.orderByLower == null) {
            this.orderByLower = new OrderByLowerStatement(null, Arrays.asList(field));
        } else {
            this.orderByLower.withoutLowerAndManyFields.add(field);
        }

        return this;
    }

    /**
     * Replaces any earlier ordering, including a LOWER column.
     */
    public SteroidedQuery orderByManyColumns(String... fields) {
        this.orderByLower = new OrderByLowerStatement(null, Arrays.asList(fields));
        return this;
    }

    public class WhereExistsStatement {
        private final Query subquery;
        private final String on;
        private final boolean exists;
        /**
         * Set once the parameters are added, so later renderings skip re-adding them unless LIKE
         * statements exist.
         */
        private boolean parametersSet;
        /**
         * Rendered as EXISTS clauses ORed with this statement's own clause.
         */
        private final List<WhereExistsStatement> nestedStatements = new ArrayList<>();

        private WhereExistsStatement(Query subquery, String on, boolean exists) {
            super();
            this.subquery = subquery;
            this.on = on;
            this.exists = exists;
        }

        public void orExists(String on, Query subQuery) {
            nestedStatements.add(new WhereExistsStatement(subQuery, on, true));
        }

        public void orNotExists(String on, Query subQuery) {
            nestedStatements.add(new WhereExistsStatement(subQuery, on, false));
        }
    }

    private class WhereLikeStatement {
        private final String fieldName1;
        private final String fieldName2;
        private final String value;
        private boolean parametersSet;
        /**
         * The where parameters as they stood before this statement's values were first added.
         */
        private Object[] originalParameters;

        private WhereLikeStatement(String filedName1, String fieldName2, String value) {
            this.fieldName1 = filedName1;
            this.fieldName2 = fieldName2;
            this.value = value;
        }
    }

    private class MaxFieldStatement {
        private final String field;
        private final String alias;

        private MaxFieldStatement(String field, String alias) {
            this.field = field;
            this.alias = alias;
        }
    }

    private class SubqueryJoinStatement {
        private final SteroidedQuery subquery;
        private final String alias;
        private final String on;
        private final String onAnd;

        private boolean parametersSet;

        private SubqueryJoinStatement(SteroidedQuery subquery, String alias, String on, String onAnd) {
            this.subquery = subquery;
            this.alias = alias;
            this.on = on;
            this.onAnd = onAnd;
        }
    }

    private class OrderByLowerStatement {
        private final String withLower;
        private final List<String> withoutLowerAndManyFields;

        OrderByLowerStatement(String withLower, List<String> withoutLowerAndManyFields) {
            this.withLower = withLower;
            // mutable copy so orderBy can append further fields
            this.withoutLowerAndManyFields = new ArrayList<>(withoutLowerAndManyFields);
        }
    }

    private class GroupByWithAliasStatement {
        private final String alias;
        private final String field;

        GroupByWithAliasStatement(String alias, String field) {
            this.alias = alias;
            this.field = field;
        }
    }
}

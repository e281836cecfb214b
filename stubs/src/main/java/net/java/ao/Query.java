// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.info.EntityInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A select on one entity's table: the columns to read, joins with aliases, a where clause with
 * {@code ?} placeholders and its values, grouping, ordering, limit and offset. The field list
 * "*" stands for the primary key plus the entity's preloaded columns.
 */
public class Query {

    public enum QueryType {
        SELECT
    }

    private final QueryType type;
    private final List<String> fields = new ArrayList<>();
    private boolean distinct;
    private Class<? extends RawEntity<?>> tableType;
    private String whereClause;
    private Object[] whereParams;
    private String orderClause;
    private String groupClause;
    private int limit = -1;
    private int offset = -1;
    private final Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    // read by name (reflection) in the plug-in's SteroidedQuery
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new LinkedHashMap<>();

    public Query(QueryType type, String fields) {
        this.type = type;
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                this.fields.add(field.trim());
            }
        }
        if (this.fields.isEmpty()) {
            this.fields.add("*");
        }
    }

    public static Query select() {
        return select("*");
    }

    public static Query select(String fields) {
        return new Query(QueryType.SELECT, fields);
    }

    public Query from(Class<? extends RawEntity<?>> tableType) {
        this.tableType = tableType;
        return this;
    }

    public Query distinct() {
        distinct = true;
        return this;
    }

    /** Replaces the where clause and its values. */
    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query group(String clause) {
        groupClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join, String on) {
        joins.put(join, on);
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    public String getAlias(Class<? extends RawEntity<?>> table) {
        return aliases.get(table);
    }

    public QueryType getType() {
        return type;
    }

    public String[] getFields() {
        return fields.toArray(new String[0]);
    }

    /** Puts a column first in the field list unless it is already there or all columns are read. */
    void requireField(String column) {
        if (!fields.contains("*") && fields.stream().noneMatch(f -> f.equalsIgnoreCase(column)
                || f.toUpperCase().endsWith("." + column))) {
            fields.add(0, column);
        }
    }

    boolean isDistinct() {
        return distinct;
    }

    public Class<? extends RawEntity<?>> getTableType() {
        return tableType;
    }

    public void setTableType(Class<? extends RawEntity<?>> tableType) {
        this.tableType = tableType;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public void setOrderClause(String orderClause) {
        this.orderClause = orderClause;
    }

    public String getGroupClause() {
        return groupClause;
    }

    public void setGroupClause(String groupClause) {
        this.groupClause = groupClause;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return joins;
    }

    /**
     * The SQL the entity manager runs for this query; the where values are read from
     * {@link #getWhereParams()} after this returns, so an override may add placeholders and values.
     */
    protected <K> String toSQL(EntityInfo<? extends RawEntity<K>, K> entityInfo, DatabaseProvider provider,
                               TableNameConverter converter, boolean count) {
        // A query without a table of its own (e.g. a sub-query) reads the entity it is run for.
        if (tableType == null) {
            tableType = entityInfo.getEntityType();
        }
        return provider.renderQuery(this, converter, count);
    }
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import net.java.ao.schema.TableNameConverter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The database behind the entity manager: its connections, and the SQL of queries and column
 * types. Column names are written quoted in upper case, table aliases as given. The plug-in's
 * SteroidedQuery calls {@link #processOnClause(String)} through reflection on the subclass's
 * superclass, so subclasses extend this class directly.
 */
public abstract class DatabaseProvider {

    // a quoted name or string, or a name with an optional "alias." before it
    private static final Pattern TOKEN = Pattern.compile(
            "(\"[^\"]*\"|'(?:[^']|'')*')|\\b([A-Za-z_][A-Za-z0-9_]*)(?:\\.([A-Za-z_][A-Za-z0-9_]*))?\\b");
    private static final Set<String> SQL_WORDS = Set.of("AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "TRUE",
            "FALSE", "BETWEEN", "EXISTS", "ASC", "DESC", "AS", "DISTINCT", "CASE", "WHEN", "THEN", "ELSE", "END");

    /** A connection; inside a transaction it is the transaction's, and closing it leaves it open. */
    public abstract Connection getConnection() throws SQLException;

    /** The schema the tables are in, or null when names go unqualified. */
    public abstract String getSchema();

    /**
     * Column names this database reserves as words; where clauses name them unquoted, so they are
     * quoted there.
     */
    protected abstract Set<String> reservedColumnNames();

    public String renderQuery(Query query, TableNameConverter converter, boolean count) {
        EntityTable<?, ?> table = EntityTable.of(entityClass(query.getTableType()), converter);
        String alias = query.getAlias(query.getTableType());
        String qualifier = alias != null ? alias + "." : query.getJoins().isEmpty() ? "" : quote(table.getName()) + ".";

        StringBuilder sql = new StringBuilder("SELECT ");
        if (count) {
            sql.append(query.isDistinct() ? "COUNT(DISTINCT " + qualifier + quote(table.primaryKey.name) + ")" : "COUNT(*)");
        } else {
            if (query.isDistinct()) {
                sql.append("DISTINCT ");
            }
            StringBuilder fields = new StringBuilder();
            for (String field : query.getFields()) {
                if (field.equals("*")) {
                    for (String column : table.preload) {
                        fields.append(", ").append(qualifier).append(quote(column));
                    }
                } else if (field.matches("\\w+")) {
                    fields.append(", ").append(qualifier).append(quote(field.toUpperCase()));
                } else {
                    fields.append(", ").append(processOnClause(field));
                }
            }
            sql.append(fields.substring(2));
        }
        sql.append(" FROM ").append(quote(table.getName()));
        if (alias != null) {
            sql.append(' ').append(alias);
        }
        query.getJoins().forEach((joined, on) -> {
            String joinedAlias = query.getAlias(joined);
            sql.append(" JOIN ").append(quote(converter.getName(joined))).append(joinedAlias != null ? " " + joinedAlias : "");
            if (on != null) {
                sql.append(" ON ").append(processOnClause(on));
            }
        });
        if (query.getWhereClause() != null && !query.getWhereClause().trim().isEmpty()) {
            sql.append(" WHERE ").append(processWhereClause(query.getWhereClause()));
        }
        if (query.getGroupClause() != null) {
            sql.append(" GROUP BY ").append(processOnClause(query.getGroupClause()));
        }
        if (!count) {
            if (query.getOrderClause() != null) {
                sql.append(" ORDER BY ").append(processWhereClause(query.getOrderClause()));
            }
            if (query.getLimit() >= 0) {
                sql.append(" LIMIT ").append(query.getLimit());
            }
            if (query.getOffset() > 0) {
                sql.append(" OFFSET ").append(query.getOffset());
            }
        }
        return sql.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends RawEntity<K>, K> Class<T> entityClass(Class<?> type) {
        return (Class<T>) type;
    }

    /**
     * Quotes the column names of a join condition or column list: "a.NAME = b.KEY" gives
     * a."NAME" = b."KEY". Aliases stay as they are.
     */
    protected String processOnClause(String clause) {
        return rewrite(clause, true);
    }

    /** Quotes the reserved words a where or order clause uses as column names, such as GROUP. */
    protected String processWhereClause(String clause) {
        return rewrite(clause, false);
    }

    private String rewrite(String clause, boolean allNames) {
        Matcher matcher = TOKEN.matcher(clause);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String replacement = matcher.group();
            if (matcher.group(1) == null) {
                String column = (matcher.group(3) != null ? matcher.group(3) : matcher.group(2)).toUpperCase();
                String rest = clause.substring(matcher.end()).trim().toUpperCase();
                boolean function = rest.startsWith("(");
                boolean quote = allNames ? !SQL_WORDS.contains(column) && !function
                        : reservedColumnNames().contains(column) && !function && !rest.startsWith("BY");
                if (quote) {
                    replacement = (matcher.group(3) != null ? matcher.group(2) + "." : "") + quote(column);
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    protected String quote(String name) {
        // This always uses double quotes, whereas Active Objects takes the quote string from the
        // connection's metadata.
        return '"' + name + '"';
    }

    /** The column type for values of a Java type; a negative length means unlimited text. */
    protected String sqlType(Class<?> type, int length) {
        if (type == String.class || type.isEnum()) {
            return length < 0 ? "CLOB" : "VARCHAR(" + length + ")";
        }
        if (type == Integer.class || type == int.class) {
            return "INTEGER";
        }
        if (type == Long.class || type == long.class) {
            return "BIGINT";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "BOOLEAN";
        }
        if (type == Double.class || type == double.class) {
            return "DOUBLE PRECISION";
        }
        if (type == Float.class || type == float.class) {
            return "REAL";
        }
        if (type == Short.class || type == short.class) {
            return "SMALLINT";
        }
        if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        throw new IllegalArgumentException("No column type for " + type.getName());
    }
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import net.java.ao.schema.TableNameConverter;

import java.lang.reflect.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * The object-relational mapping over JDBC: creates the tables of entity interfaces and reads and
 * writes their rows as entities. Statements use the provider's connection, so they join the
 * transaction open on the thread, if any.
 */
public class EntityManager {

    private final DatabaseProvider provider;
    private final TableNameConverter tableNameConverter;
    // each write to a table moves its counter, flushAll moves the epoch; entities holding values
    // read under another sum load their row again
    private final Map<String, AtomicLong> writes = new ConcurrentHashMap<>();
    private final AtomicLong epoch = new AtomicLong();

    /**
     * This takes the table name converter directly, whereas the Active Objects constructor takes
     * an EntityManagerConfiguration.
     */
    public EntityManager(DatabaseProvider provider, TableNameConverter tableNameConverter) {
        this.provider = provider;
        this.tableNameConverter = tableNameConverter;
    }

    public DatabaseProvider getProvider() {
        return provider;
    }

    public TableNameConverter getTableNameConverter() {
        return tableNameConverter;
    }

    <T extends RawEntity<K>, K> EntityTable<T, K> table(Class<T> type) {
        return EntityTable.of(type, tableNameConverter);
    }

    /** The table of an entity interface, which also makes a polymorphic reference to it readable. */
    String tableName(Class<?> type) {
        return table(entityClass(type)).getName();
    }

    long stamp(EntityTable<?, ?> table) {
        return epoch.get() + writes.computeIfAbsent(table.getName(), k -> new AtomicLong()).get();
    }

    private long written(String tableName) {
        writes.computeIfAbsent(tableName, k -> new AtomicLong()).incrementAndGet();
        return epoch.get() + writes.get(tableName).get();
    }

    /** Makes every entity read so far load its row again on its next getter call. */
    public void flushAll() {
        epoch.incrementAndGet();
    }

    // ----------------------------------------------------------------- schema

    /**
     * Creates the tables of the given entities, and of the entities they reach through references
     * and relations, or adds what is missing to existing ones: columns, longer string columns,
     * indexes. Nothing is dropped.
     */
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) throws SQLException {
        Set<Class<?>> all = new LinkedHashSet<>();
        List<Class<?>> pending = new ArrayList<>(Arrays.asList(entities));
        while (!pending.isEmpty()) {
            Class<?> type = pending.remove(0);
            if (!all.add(type)) {
                continue;
            }
            EntityTable<?, ?> table = table(entityClass(type));
            for (EntityTable.Column column : table.columns.values()) {
                if (column.ref != null) {
                    pending.add(column.ref);
                }
            }
            for (EntityTable.Member member : table.members.values()) {
                if (member.kind == EntityTable.Kind.ONE_TO_MANY || member.kind == EntityTable.Kind.MANY_TO_MANY) {
                    pending.add(member.method.getReturnType().getComponentType());
                }
                if (member.kind == EntityTable.Kind.MANY_TO_MANY) {
                    pending.add(member.method.getAnnotation(ManyToMany.class).value());
                }
            }
        }
        try (Connection connection = provider.getConnection()) {
            for (Class<?> type : all) {
                EntityTable<?, ?> table = table(entityClass(type));
                if (!table.polymorphic) {
                    migrate(connection, table);
                }
            }
        }
        flushAll();
    }

    @SuppressWarnings("unchecked")
    private static <T extends RawEntity<K>, K> Class<T> entityClass(Class<?> type) {
        return (Class<T>) type;
    }

    private void migrate(Connection connection, EntityTable<?, ?> table) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        Map<String, int[]> existing = new HashMap<>();
        String escape = metaData.getSearchStringEscape();
        String pattern = table.getName().replace("_", escape + "_").replace("%", escape + "%");
        try (ResultSet rs = metaData.getColumns(null, connection.getSchema(), pattern, null)) {
            while (rs.next()) {
                existing.put(rs.getString("COLUMN_NAME"), new int[]{rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")});
            }
        }
        try (Statement statement = connection.createStatement()) {
            if (existing.isEmpty()) {
                statement.executeUpdate("CREATE TABLE " + provider.quote(table.getName()) + " ("
                        + table.columns.values().stream().map(column -> columnDefinition(table, column)).collect(Collectors.joining(", ")) + ")");
            } else {
                for (EntityTable.Column column : table.columns.values()) {
                    int[] current = existing.get(column.name);
                    String type = provider.sqlType(sqlClass(column), column.length);
                    if (current == null) {
                        statement.executeUpdate("ALTER TABLE " + provider.quote(table.getName()) + " ADD COLUMN "
                                + columnDefinition(table, column));
                    } else if (widens(current, column)) {
                        statement.executeUpdate("ALTER TABLE " + provider.quote(table.getName()) + " ALTER COLUMN "
                                + provider.quote(column.name) + " SET DATA TYPE " + type);
                    }
                }
            }
            for (Map.Entry<String, List<String>> index : table.indexes.entrySet()) {
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + provider.quote(index.getKey()) + " ON "
                        + provider.quote(table.getName()) + " ("
                        + index.getValue().stream().map(provider::quote).collect(Collectors.joining(", ")) + ")");
            }
        }
    }

    /** A string column that must become longer or unlimited, or an integer column that must become a long one. */
    private boolean widens(int[] current, EntityTable.Column column) {
        Class<?> type = sqlClass(column);
        if (type == String.class || type.isEnum()) {
            boolean clob = current[0] == Types.CLOB || current[0] == Types.NCLOB;
            return column.length < 0 ? !clob : !clob && current[1] < column.length;
        }
        return (type == Long.class || type == long.class) && current[0] == Types.INTEGER;
    }

    private Class<?> sqlClass(EntityTable.Column column) {
        return column.ref != null ? EntityTable.keyType(column.ref) : column.javaType;
    }

    private String columnDefinition(EntityTable<?, ?> table, EntityTable.Column column) {
        String definition = provider.quote(column.name) + " " + provider.sqlType(sqlClass(column), column.length);
        if (column == table.primaryKey) {
            return definition + (table.autoIncrement ? " GENERATED BY DEFAULT AS IDENTITY" : " NOT NULL") + " PRIMARY KEY";
        }
        if (column.notNull) {
            definition += " NOT NULL";
        }
        // a primitive property can't be null, so neither is its column on rows created without it
        Class<?> type = column.javaType;
        if (type == boolean.class) {
            definition += " DEFAULT FALSE";
        } else if (type.isPrimitive() && column.ref == null) {
            definition += " DEFAULT 0";
        }
        return definition;
    }

    // ----------------------------------------------------------------- reads

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) throws SQLException {
        T[] found = getAll(type, Collections.singletonList(key));
        return found.length == 0 ? null : found[0];
    }

    /** The entities with these keys, in the order given; keys without a row are left out. */
    @SafeVarargs
    public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) throws SQLException {
        return getAll(type, Arrays.asList(keys));
    }

    private <T extends RawEntity<K>, K> T[] getAll(Class<T> type, List<K> keys) throws SQLException {
        EntityTable<T, K> table = table(type);
        Map<Object, T> byKey = new HashMap<>();
        for (int from = 0; from < keys.size(); from += 1000) {
            List<K> part = keys.subList(from, Math.min(keys.size(), from + 1000));
            String placeholders = part.stream().map(k -> "?").collect(Collectors.joining(", "));
            for (T entity : find(type, Query.select().where(provider.quote(table.primaryKey.name) + " IN (" + placeholders + ")", part.toArray()))) {
                byKey.put(EntityProxy.of(entity).key, entity);
            }
        }
        List<T> ordered = new ArrayList<>();
        for (K key : keys) {
            Object converted = key == null ? null : convert(key, EntityTable.keyType(type));
            if (byKey.containsKey(converted)) {
                ordered.add(byKey.get(converted));
            }
        }
        return toArray(type, ordered);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) throws SQLException {
        return find(type, Query.select());
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) throws SQLException {
        return find(type, Query.select().where(criteria, parameters));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) throws SQLException {
        List<T> found = new ArrayList<>();
        stream(type, query, found::add);
        return toArray(type, found);
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] toArray(Class<T> type, List<T> list) {
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    /** Hands each entity the query selects to the callback as its row is read. */
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) throws SQLException {
        // find collects its results through this same method, so a streamed entity is the same
        // full proxy that find returns. Active Objects' stream hands out read-only entities
        // instead.
        EntityTable<T, K> table = table(type);
        if (query.getTableType() == null) {
            query.setTableType(type);
        }
        query.requireField(table.primaryKey.name);
        long stamp = stamp(table);
        String sql = query.toSQL(table, provider, tableNameConverter, false);
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = prepare(connection, sql, query.getWhereParams());
             ResultSet rs = statement.executeQuery()) {
            List<String> labels = labels(rs, table);
            while (rs.next()) {
                Map<String, Object> row = row(rs, table, labels);
                K key = (K) row.get(table.primaryKey.name);
                callback.onRowRead(table.newProxy(new EntityProxy<>(this, table, key, row, stamp)));
            }
        }
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) throws SQLException {
        EntityTable<?, ?> table = table(entityClass(type));
        if (query.getTableType() == null) {
            query.setTableType(type);
        }
        String sql = query.toSQL(entityInfo(table), provider, tableNameConverter, true);
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = prepare(connection, sql, query.getWhereParams());
             ResultSet rs = statement.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @SuppressWarnings("unchecked")
    private static <K> EntityTable<? extends RawEntity<K>, K> entityInfo(EntityTable<?, ?> table) {
        return (EntityTable<? extends RawEntity<K>, K>) table;
    }

    /** All columns of one row, by key; empty when the row is gone. */
    Map<String, Object> loadRow(EntityTable<?, ?> table, Object key) throws SQLException {
        String sql = "SELECT * FROM " + provider.quote(table.getName()) + " WHERE " + provider.quote(table.primaryKey.name) + " = ?";
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = prepare(connection, sql, new Object[]{key});
             ResultSet rs = statement.executeQuery()) {
            return rs.next() ? row(rs, table, labels(rs, table)) : new HashMap<>();
        }
    }

    /** The stamp of the tables a relation getter reads: its target's, and a many-to-many's join table's. */
    long relatedStamp(EntityTable.Member member) {
        long stamp = stamp(table(entityClass(member.method.getReturnType().getComponentType())));
        if (member.kind != EntityTable.Kind.ONE_TO_MANY) {
            stamp += stamp(table(entityClass(member.method.getAnnotation(ManyToMany.class).value())));
        }
        return stamp;
    }

    /** The entities of a one-to-many or many-to-many getter of the given entity. */
    Object related(EntityProxy<?, ?> owner, EntityTable.Member member) throws SQLException {
        Class<RawEntity<Object>> target = entityClass(member.method.getReturnType().getComponentType());
        EntityTable<?, ?> targetTable = table(target);
        Query query;
        if (member.kind == EntityTable.Kind.ONE_TO_MANY) {
            OneToMany oneToMany = member.method.getAnnotation(OneToMany.class);
            EntityTable.Column reverse = targetTable.columnOf(oneToMany.reverse());
            String where = provider.quote(reverse.name) + " = ?";
            List<Object> parameters = new ArrayList<>(List.of(owner.key));
            if (reverse.typeColumn != null) {
                where += " AND " + provider.quote(reverse.typeColumn) + " = ?";
                parameters.add(owner.table.getName());
            }
            if (!oneToMany.where().isEmpty()) {
                where += " AND (" + oneToMany.where() + ")";
            }
            query = Query.select().where(where, parameters.toArray());
        } else {
            ManyToMany manyToMany = member.method.getAnnotation(ManyToMany.class);
            EntityTable<?, ?> joinTable = table(entityClass(manyToMany.value()));
            query = Query.select().where(provider.quote(targetTable.primaryKey.name) + " IN (SELECT "
                    + provider.quote(joinTable.columnOf(manyToMany.through()).name) + " FROM " + provider.quote(joinTable.getName())
                    + " WHERE " + provider.quote(joinTable.columnOf(manyToMany.reverse()).name) + " = ?)", owner.key);
        }
        return find(target, query.order(provider.quote(targetTable.primaryKey.name)));
    }

    private static List<String> labels(ResultSet rs, EntityTable<?, ?> table) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        List<String> labels = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String label = metaData.getColumnLabel(i).toUpperCase();
            labels.add(table.columns.containsKey(label) ? label : null);
        }
        return labels;
    }

    private static Map<String, Object> row(ResultSet rs, EntityTable<?, ?> table, List<String> labels) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            if (label != null && !row.containsKey(label)) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    value = clob.getSubString(1, (int) clob.length());
                }
                row.put(label, value);
            }
        }
        Object key = row.get(table.primaryKey.name);
        if (key != null) {
            row.put(table.primaryKey.name, convert(key, EntityTable.keyType(table.getEntityType())));
        }
        return row;
    }

    // ----------------------------------------------------------------- writes

    /** Inserts a row with the given column values and returns its entity. */
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) throws SQLException {
        EntityTable<T, K> table = table(type);
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            EntityTable.Column column = table.column(param.getField());
            String name = column != null ? column.name : param.getField();
            values.put(name, toJdbc(param.getValue()));
            if (column != null && column.typeColumn != null) {
                values.put(column.typeColumn, param.getValue() == null ? null
                        : tableName(((RawEntity<?>) param.getValue()).getEntityType()));
            }
        }
        String sql = "INSERT INTO " + provider.quote(table.getName()) + (values.isEmpty() ? " DEFAULT VALUES"
                : " (" + values.keySet().stream().map(provider::quote).collect(Collectors.joining(", ")) + ") VALUES ("
                + values.keySet().stream().map(k -> "?").collect(Collectors.joining(", ")) + ")");
        Object key = values.get(table.primaryKey.name);
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = table.autoIncrement
                     ? connection.prepareStatement(sql, new String[]{table.primaryKey.name}) : connection.prepareStatement(sql)) {
            bind(statement, values.values().toArray());
            statement.executeUpdate();
            if (table.autoIncrement) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    key = keys.getObject(1);
                }
            }
        }
        key = convert(key, EntityTable.keyType(type));
        values.put(table.primaryKey.name, key);
        long stamp = written(table.getName());
        return table.newProxy(new EntityProxy<>(this, table, (K) key, values, stamp));
    }

    /** Writes changed column values of one row; returns the table's new stamp. */
    long update(EntityTable<?, ?> table, Object key, Map<String, Object> values) throws SQLException {
        String sql = "UPDATE " + provider.quote(table.getName()) + " SET "
                + values.keySet().stream().map(c -> provider.quote(c) + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + provider.quote(table.primaryKey.name) + " = ?";
        List<Object> parameters = new ArrayList<>(values.values());
        parameters.add(key);
        execute(sql, parameters.toArray());
        return written(table.getName());
    }

    public void delete(RawEntity<?>... entities) throws SQLException {
        Map<EntityTable<?, ?>, List<Object>> keysByTable = new LinkedHashMap<>();
        for (RawEntity<?> entity : entities) {
            EntityProxy<?, ?> proxy = EntityProxy.of(entity);
            keysByTable.computeIfAbsent(proxy.table, t -> new ArrayList<>()).add(proxy.key);
        }
        for (Map.Entry<EntityTable<?, ?>, List<Object>> entry : keysByTable.entrySet()) {
            List<Object> keys = entry.getValue();
            for (int from = 0; from < keys.size(); from += 1000) {
                List<Object> part = keys.subList(from, Math.min(keys.size(), from + 1000));
                execute("DELETE FROM " + provider.quote(entry.getKey().getName()) + " WHERE "
                        + provider.quote(entry.getKey().primaryKey.name) + " IN ("
                        + part.stream().map(k -> "?").collect(Collectors.joining(", ")) + ")", part.toArray());
            }
            written(entry.getKey().getName());
        }
    }

    /** Deletes the rows matching a where clause; returns how many went. */
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) throws SQLException {
        String tableName = tableName(type);
        int deleted = execute("DELETE FROM " + provider.quote(tableName) + " WHERE " + provider.processWhereClause(criteria), parameters);
        written(tableName);
        return deleted;
    }

    private int execute(String sql, Object[] parameters) throws SQLException {
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = prepare(connection, sql, parameters)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] parameters) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            bind(statement, parameters);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] parameters) throws SQLException {
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, toJdbc(parameters[i]));
            }
        }
    }

    // ----------------------------------------------------------------- values

    /** The value JDBC stores for an entity property or query parameter. */
    static Object toJdbc(Object value) {
        if (value instanceof RawEntity) {
            return EntityProxy.of(value).key;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** A stored column value as the type a getter returns. */
    Object toJava(Object value, Class<?> type, EntityTable.Column column, EntityProxy<?, ?> owner) throws SQLException {
        if (column.ref != null && RawEntity.class.isAssignableFrom(type)) {
            if (value == null) {
                return null;
            }
            Class<?> target = type;
            if (column.typeColumn != null) {
                Class<?> stored = EntityTable.typeOfTable((String) owner.read(column.typeColumn));
                if (stored == null) {
                    throw new SQLException("No entity is known for table " + owner.read(column.typeColumn));
                }
                target = stored;
            }
            return reference(entityClass(target), value);
        }
        return convert(value, type);
    }

    /** The entity of a key, loaded on its first getter call. */
    @SuppressWarnings("unchecked")
    private <T extends RawEntity<K>, K> T reference(Class<T> type, Object key) {
        EntityTable<T, K> table = table(type);
        return table.newProxy(new EntityProxy<>(this, table, (K) convert(key, EntityTable.keyType(type)), Map.of(), -1));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) {
                return false;
            }
            return type.isPrimitive() && type != void.class ? convert(0, type) : null;
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == Double.class || type == double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return ((Number) value).floatValue();
        }
        if (type == Short.class || type == short.class) {
            return ((Number) value).shortValue();
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Boolean ? value : ((Number) value).intValue() != 0;
        }
        if (type == Date.class && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, value.toString());
        }
        return value;
    }
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Serves one row as its entity interface. Column values read with the row are kept; a column not
 * read yet, or any column after the table was written to (or {@code flushAll} ran), loads the
 * row again. Setters collect values that {@code save()} writes; an entity given to a setter is
 * handed back by the getter while the column still holds its id, with its own unsaved values.
 */
final class EntityProxy<T extends RawEntity<K>, K> implements InvocationHandler {

    final EntityManager manager;
    final EntityTable<T, K> table;
    K key;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> dirty = new LinkedHashMap<>();
    private final Map<String, Object> held = new HashMap<>();
    private long stamp;
    // relation arrays given out, and the stamp of their tables then
    private final Map<String, Object> relations = new HashMap<>();
    private final Map<String, Long> relationStamps = new HashMap<>();

    EntityProxy(EntityManager manager, EntityTable<T, K> table, K key, Map<String, Object> values, long stamp) {
        this.manager = manager;
        this.table = table;
        this.key = key;
        this.values.putAll(values);
        this.stamp = stamp;
    }

    static EntityProxy<?, ?> of(Object entity) {
        return (EntityProxy<?, ?>) Proxy.getInvocationHandler(entity);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof EntityProxy
                            && table.getName().equals(of(args[0]).table.getName()) && key.equals(of(args[0]).key);
                case "hashCode":
                    return table.getName().hashCode() * 31 + key.hashCode();
                default:
                    return table.getName() + " {" + table.primaryKey.name + " = " + key + "}";
            }
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        EntityTable.Member member = table.members.get(name);
        if (member == null && (method.getDeclaringClass() == RawEntity.class || method.getDeclaringClass() == Entity.class)) {
            switch (name) {
                case "getID":
                    return key;
                case "save":
                    save();
                    return null;
                case "getEntityManager":
                    return manager;
                case "getEntityType":
                    return table.getEntityType();
                default:
                    break;
            }
        }
        if (member == null) {
            throw new UnsupportedOperationException(table.getEntityType().getName() + "." + name);
        }
        switch (member.kind) {
            case GET:
                Object given = held.get(member.column.name);
                if (method.getReturnType().isInstance(given) && Objects.equals(read(member.column.name), EntityManager.toJdbc(given))) {
                    return given;
                }
                return member.column == table.primaryKey && !dirty.containsKey(member.column.name) ? key
                        : manager.toJava(read(member.column.name), method.getReturnType(), member.column, this);
            case SET:
                write(member.column, args[0]);
                return null;
            default:
                // A relation getter gives the same array again until its tables are written to, so
                // callers that sort it in place and read the getter again see their order.
                long current = manager.relatedStamp(member);
                if (!relations.containsKey(name) || relationStamps.get(name) != current) {
                    relations.put(name, manager.related(this, member));
                    relationStamps.put(name, current);
                }
                return relations.get(name);
        }
    }

    /** The stored value of a column, loading the row first if it isn't held or may be stale. */
    Object read(String column) throws SQLException {
        if (dirty.containsKey(column)) {
            return dirty.get(column);
        }
        if (stamp != manager.stamp(table) || !values.containsKey(column)) {
            long current = manager.stamp(table);
            Map<String, Object> row = manager.loadRow(table, key);
            // A deleted row keeps the values the entity held last.
            if (!row.isEmpty()) {
                values.clear();
                values.putAll(row);
            }
            stamp = current;
        }
        return values.get(column);
    }

    private void write(EntityTable.Column column, Object value) {
        dirty.put(column.name, EntityManager.toJdbc(value));
        held.put(column.name, value instanceof RawEntity ? value : null);
        if (column.typeColumn != null) {
            dirty.put(column.typeColumn, value == null ? null
                    : manager.tableName(((RawEntity<?>) value).getEntityType()));
        }
    }

    @SuppressWarnings("unchecked")
    private void save() throws SQLException {
        if (dirty.isEmpty()) {
            return;
        }
        long current = manager.update(table, key, dirty);
        if (dirty.containsKey(table.primaryKey.name)) {
            key = (K) dirty.get(table.primaryKey.name);
        }
        if (stamp + 1 == current) {
            values.putAll(dirty);
        } else {
            values.clear();
        }
        stamp = current;
        dirty.clear();
    }
}

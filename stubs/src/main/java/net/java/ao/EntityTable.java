// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.info.EntityInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static host.AoTableNameConverter.upperUnderscore;

/**
 * What an entity interface maps to: its table, the columns behind its getters and setters, its
 * relations, the columns read with every row ({@code @Preload}) and its indexes.
 * <p>
 * A getter is getX/isX (or carries {@code @Accessor}), a setter setX (or carries {@code @Mutator});
 * any other no-argument method reads the property of its own name. The column is the
 * upper-underscore form of the property, with _ID when either side is an entity; a reference to a
 * {@code @Polymorphic} type also fills a _TYPE column with the referenced row's table name.
 */
final class EntityTable<T extends RawEntity<K>, K> implements EntityInfo<T, K> {

    enum Kind { GET, SET, ONE_TO_MANY, MANY_TO_MANY }

    static final class Column {
        final String name;
        Class<?> javaType;
        Class<? extends RawEntity<?>> ref;
        String typeColumn;
        int length = 255;
        boolean notNull;

        Column(String name, Class<?> javaType) {
            this.name = name;
            this.javaType = javaType;
        }
    }

    static final class Member {
        final Kind kind;
        final Column column;
        final Method method;

        Member(Kind kind, Column column, Method method) {
            this.kind = kind;
            this.column = column;
            this.method = method;
        }
    }

    private static final Map<String, EntityTable<?, ?>> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends RawEntity<?>>> TYPES_BY_TABLE = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final String name;
    final boolean polymorphic;
    final Column primaryKey;
    final boolean autoIncrement;
    final Map<String, Column> columns = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final List<String> preload = new ArrayList<>();
    final Map<String, List<String>> indexes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    static <T extends RawEntity<K>, K> EntityTable<T, K> of(Class<T> type, TableNameConverter converter) {
        String name = converter.getName(type);
        return (EntityTable<T, K>) CACHE.computeIfAbsent(type.getName() + "=" + name, k -> {
            TYPES_BY_TABLE.put(name, type);
            return new EntityTable<>(type, name);
        });
    }

    /** The entity interface whose table has this name, once any table of it has been looked at. */
    static Class<? extends RawEntity<?>> typeOfTable(String tableName) {
        return TYPES_BY_TABLE.get(tableName);
    }

    private EntityTable(Class<T> type, String name) {
        this.type = type;
        this.name = name;
        this.polymorphic = type.isAnnotationPresent(Polymorphic.class);

        Map<String, List<Method>> byName = new LinkedHashMap<>();
        Method keyGetter = null;
        for (Method method : type.getMethods()) {
            Class<?> owner = method.getDeclaringClass();
            if (owner == RawEntity.class || owner == Entity.class || owner == Object.class
                    || Modifier.isStatic(method.getModifiers()) || method.isDefault()) {
                continue;
            }
            if (method.isAnnotationPresent(PrimaryKey.class)) {
                keyGetter = method;
            }
            byName.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(method);
        }
        if (keyGetter != null) {
            primaryKey = new Column(keyGetter.getAnnotation(PrimaryKey.class).value(), keyGetter.getReturnType());
            primaryKey.notNull = true;
            autoIncrement = false;
        } else {
            primaryKey = new Column("ID", Integer.class);
            autoIncrement = true;
        }
        columns.put(primaryKey.name, primaryKey);

        // accessors grouped by property, so a getter and setter share one column
        Map<String, List<Method>> byProperty = new LinkedHashMap<>();
        for (List<Method> methods : byName.values()) {
            Method method = methods.get(0);
            OneToMany oneToMany = annotation(methods, OneToMany.class);
            ManyToMany manyToMany = annotation(methods, ManyToMany.class);
            if (oneToMany != null || manyToMany != null) {
                members.put(method.getName(), new Member(oneToMany != null ? Kind.ONE_TO_MANY : Kind.MANY_TO_MANY, null, method));
            } else if (property(methods) != null) {
                byProperty.computeIfAbsent(upperUnderscore(property(methods)), k -> new ArrayList<>()).addAll(methods);
            }
        }
        for (Map.Entry<String, List<Method>> property : byProperty.entrySet()) {
            addColumn(property.getKey(), property.getValue());
        }

        Preload preloaded = type.getAnnotation(Preload.class);
        if (preloaded != null && preloaded.value().length == 0) {
            preload.addAll(columns.keySet());
        } else {
            preload.add(primaryKey.name);
            for (String field : preloaded != null ? preloaded.value() : new String[0]) {
                Column column = column(field);
                if (column != null && !preload.contains(column.name)) {
                    preload.add(column.name);
                    if (column.typeColumn != null) {
                        preload.add(column.typeColumn);
                    }
                }
            }
        }

        Indexes declared = type.getAnnotation(Indexes.class);
        for (Index index : declared != null ? declared.value() : new Index[0]) {
            List<String> indexColumns = new ArrayList<>();
            for (String methodName : index.methodNames()) {
                indexColumns.add(members.get(methodName).column.name);
            }
            indexes.put("IX_" + name + "_" + upperUnderscore(index.name()), indexColumns);
        }
        for (Column column : columns.values()) {
            if (column.ref != null) {
                indexes.putIfAbsent("IX_" + name + "_" + column.name, List.of(column.name));
            }
        }
    }

    private void addColumn(String base, List<Method> methods) {
        Class<? extends RawEntity<?>> ref = null;
        Class<?> getterType = null;
        Class<?> setterType = null;
        for (Method method : methods) {
            Class<?> valueType = method.getParameterCount() == 0 ? method.getReturnType() : method.getParameterTypes()[0];
            if (method.getParameterCount() == 0) {
                getterType = valueType;
            } else {
                setterType = valueType;
            }
            if (RawEntity.class.isAssignableFrom(valueType)) {
                ref = entityType(valueType);
            }
        }
        String columnName = ref != null ? base + "_ID" : base;
        Column column = columnName.equals(primaryKey.name) ? primaryKey : columns.get(columnName);
        if (column == null) {
            column = new Column(columnName, getterType != null ? getterType : setterType);
            column.ref = ref;
            columns.put(columnName, column);
            if (ref != null && ref.isAnnotationPresent(Polymorphic.class)) {
                column.typeColumn = base + "_TYPE";
                columns.put(column.typeColumn, new Column(column.typeColumn, String.class));
            }
        }
        StringLength length = annotation(methods, StringLength.class);
        if (length != null) {
            column.length = length.value();
        }
        column.notNull |= annotation(methods, NotNull.class) != null;
        for (Method method : methods) {
            members.put(method.getName(), new Member(method.getParameterCount() == 0 ? Kind.GET : Kind.SET, column, method));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>> entityType(Class<?> type) {
        return (Class<? extends RawEntity<?>>) type;
    }

    /** The property an accessor method reads or writes, or null for a method that is neither. */
    private static String property(List<Method> methods) {
        Method method = methods.get(0);
        Accessor accessor = annotation(methods, Accessor.class);
        Mutator mutator = annotation(methods, Mutator.class);
        String methodName = method.getName();
        if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
            if (accessor != null) {
                return accessor.value();
            }
            if (methodName.startsWith("get") && methodName.length() > 3) {
                return methodName.substring(3);
            }
            if (methodName.startsWith("is") && methodName.length() > 2) {
                return methodName.substring(2);
            }
            return methodName;
        }
        if (method.getParameterCount() == 1) {
            if (mutator != null) {
                return mutator.value();
            }
            return methodName.startsWith("set") && methodName.length() > 3 ? methodName.substring(3) : methodName;
        }
        return null;
    }

    private static <A extends Annotation> A annotation(Collection<Method> methods, Class<A> annotationType) {
        for (Method method : methods) {
            A annotation = method.getAnnotation(annotationType);
            if (annotation != null) {
                return annotation;
            }
        }
        return null;
    }

    @Override
    public Class<T> getEntityType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column a field name stands for: a column name, or a property name in any case. */
    Column column(String field) {
        Column column = columns.get(field.toUpperCase());
        if (column == null) {
            column = columns.get(upperUnderscore(field));
        }
        return column;
    }

    /** The column behind a getter or setter name, as a relation's reverse/through names it. */
    Column columnOf(String methodName) {
        Member member = members.get(methodName);
        if (member == null || member.column == null) {
            throw new IllegalArgumentException(type.getName() + " has no column accessor " + methodName);
        }
        return member.column;
    }

    /** The type of the primary key of an entity interface. */
    static Class<?> keyType(Class<?> entityType) {
        if (Entity.class.isAssignableFrom(entityType)) {
            return Integer.class;
        }
        return Arrays.stream(entityType.getMethods()).filter(m -> m.isAnnotationPresent(PrimaryKey.class))
                .findFirst().<Class<?>>map(Method::getReturnType).orElse(Integer.class);
    }

    @SuppressWarnings("unchecked")
    T newProxy(EntityProxy<T, K> handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}

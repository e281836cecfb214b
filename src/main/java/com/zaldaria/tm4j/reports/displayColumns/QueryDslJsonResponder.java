/*
 * Turns Querydsl result tuples into nested maps holding only the fields a caller asked for, by
 * reflecting over the generated table objects in TQLTables. withFields must run before toJSON,
 * because it parses the requested fields into the tree that toJSON walks for every tuple;
 * foreign-key fields are followed into the table named by their QueryDslForeignKey annotation and
 * yield a nested map.
 */
package com.zaldaria.tm4j.reports.displayColumns;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.RelationalPathBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryDslJsonResponder {

    private final Class<? extends RelationalPath> qType;

    private QueryParamFieldsTree fieldsTree;

    public QueryDslJsonResponder(Class<? extends RelationalPath> qType) {
        this.qType = qType;
    }

    /**
     * The table instance is looked up once and reused for every tuple; any reflection failure,
     * unknown field name or unset fields tree surfaces as a RuntimeException wrapping the cause.
     */
    public List<Map<String, Object>> toJSON(List<Tuple> results) {
        List<Map<String, Object>> mappedResults = new ArrayList<>();
        try {
            Object qTypeInstance = getQTypeInstanceFromQTables();
            for (Tuple result : results) {
                Map<String, Object> mappedResult = createMappedResult(fieldsTree.getFields(), qTypeInstance, result);
                mappedResults.add(mappedResult);
            }
            return mappedResults;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the first static TQLTables field whose declared type is exactly qType; when none
     * exists, get() throws NoSuchElementException.
     */
    private Object getQTypeInstanceFromQTables() throws IllegalAccessException {
        Field qTypeField = Arrays.stream(TQLTables.class.getDeclaredFields())
                .filter(f -> Modifier.isStatic(f.getModifiers()))
                .filter(f -> f.getType().equals(qType))
                .findFirst()
                .get();

        return qTypeField.get(null);
    }

    /**
     * For fields "name,project(key)" on a table whose project field is a ForeignKey, the result is
     * {name: value, project: {key: value}}; names are matched against fields declared on the
     * table's own class, and each leaf is read from the tuple by that table's column expression.
     */
    private Map<String, Object> createMappedResult(List<QueryParamField> fields, Object qTypeInstance, Tuple result) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        Map<String, Object> mappedResult = new HashMap<>();

        for (QueryParamField queryParamField : fields) {
            Field qTypeField = qTypeInstance.getClass().getDeclaredField(queryParamField.getName());
            if(qTypeField.getType().equals(ForeignKey.class)) {
                RelationalPathBase foreignKeyQType = getQTypeInstanceForForeignKey(qTypeField);
                Map<String, Object> nested = createMappedResult(queryParamField.getFields(), foreignKeyQType, result);
                mappedResult.put(queryParamField.getName(), nested);
            } else {
                Expression qTypeInstanceField = (Expression) qTypeField.get(qTypeInstance);
                mappedResult.put(queryParamField.getName(), result.get(qTypeInstanceField));
            }
        }

        return mappedResult;
    }

    /**
     * The foreign-key field must carry QueryDslForeignKey, and its qTypeName must be the name of a
     * static TQLTables field.
     */
    private RelationalPathBase getQTypeInstanceForForeignKey(Field foreignKeyField) throws NoSuchFieldException, IllegalAccessException {
        QueryDslForeignKey annotation = foreignKeyField.getAnnotation(QueryDslForeignKey.class);
        String qTypeName = annotation.qTypeName();

        Field qTypeField = TQLTables.class.getDeclaredField(qTypeName);
        return (RelationalPathBase) qTypeField.get(null);
    }

    public QueryDslJsonResponder withFields(String fields) {
        this.fieldsTree = new QueryParamFieldsTreeBuilder(fields).buildTree();
        return this;
    }
}

/*
 * Stores a condition's elements in a list that may hold nulls, and can rebuild a mixed list as one
 * typed subclass. homogenise picks the type from the first non-null element, converts or rejects
 * the rest through checkList, and re-adds one null if any were present.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class ValueBase<T> implements TQLValue<T> {
    /**
     * Maps element class to the list constructor of the matching subclass; any other element class
     * makes homogenise throw.
     */
    private static final Map<Class, Function<List, ValueBase>> typeMap = ImmutableMap.of(String.class, StringValue::new,
            Long.class, LongValue::new,
            Boolean.class, BoolValue::new,
            BigDecimal.class, DecimalValue::new,
            Integer.class, IntegerValue::new);

    private List<T> store = new ArrayList<>();

    ValueBase() {
        //No op
    }

    ValueBase(T value) {
        this.store.add(value);
    }

    ValueBase(List<T> values) {
        this.store.addAll(values);
    }

    public void add(T value){
        store.add(value);
    }

    public T getOne() {
        // Throws IndexOutOfBoundsException on an empty store and returns null if the first element
        // is null.
        return store.get(0);  // Takes just the first
    }

    public List<T> getList() {
        // A fresh list with nulls dropped, so callers cannot change the store through it.
        return store.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    public boolean listContainsNull(){
        return store.contains(null);
    }

    public int size() {
        return store.size();
    }

    public ValueBase homogenise() {
        List list = getList();
        // size counts nulls, so a single element returns unchanged while [x, null] is still
        // rebuilt.
        if (size() <= 1) {
            return this;
        }
        // Order matters: [BigDecimal 2.5, Long 1] becomes a DecimalValue of 2.5 and 1, while [Long
        // 1, BigDecimal 2.5] is rejected because Long is the target.
        Class clazz = list.get(0).getClass();
        Optional<Function<List, ValueBase>> fn = Optional.ofNullable(typeMap.get(clazz));
        ValueBase nv = fn.map(f -> f.apply(checkList(list, clazz)))
                .orElseThrow(() -> new IllegalArgumentException(String.format("Type of %s not valid in a list", clazz.getCanonicalName())));
        if (listContainsNull()){
            nv.add(null);
        }
        return nv;
    }

    private List checkList(List list, Class clazz) {
        return (List) list.stream().map(v -> {
            Class itemClass = v.getClass();
            // Exact class match, so subclasses of the target type are not accepted as-is.
            if (itemClass == clazz) {
                return v;
            }
            // Only a BigDecimal target converts other numbers, through their text, so Long 1
            // becomes BigDecimal 1.
            if (clazz.equals(BigDecimal.class) && v instanceof Number) {
                try {
                    Constructor cons = clazz.getConstructor(String.class);
                    return cons.newInstance(v.toString());
                } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalArgumentException(String.format("Value of %s is not a Number", itemClass.getName()));
                }
            }
            throw new IllegalArgumentException(
                    String.format("List of %s contains %s", clazz.getName(), itemClass.getName()));
        }).collect(Collectors.toList());
    }
}

/*
 * Sets an enum-typed property by converting the raw value's string form into a constant of the
 * setter's first parameter type. For example, "PASSED" becomes the constant of that name.
 * isSuitable selects setters whose first parameter is an enum.
 */
package com.briledex.testmanager.model.mapper;

import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;

import java.lang.reflect.Method;
import java.util.Map;

// enum are handled here
public class EnumFieldMapper<T> implements FieldMapper {
    private T entity;
    private Method method;
    private Map.Entry<String, Object> fieldEntry;

    public EnumFieldMapper(T entity, Method method, Map.Entry<String, Object> fieldEntry) {
        this.entity = entity;
        this.method = method;
        this.fieldEntry = fieldEntry;
    }


    @Override
    public int getPriority() {
        // Priority 0, the same as the null-value mapper, while the relationship and rule mappers
        // report 1.
        return 0;
    }

    // Enum map is fairly straightforward. We get the underlying class of the parameter of the setter and invoke this field
    @Override
    public void map(ChangeHistoryHandler historyHandler) {
        try {
            Class<Enum> enumClass = (Class<Enum>) method.getParameterTypes()[0];
            // valueOf needs an exact, case-sensitive constant name; a null value or an unknown
            // name fails and is rethrown below with the value and field key.
            Enum enumValue = Enum.valueOf(enumClass, fieldEntry.getValue().toString());
            method.invoke(entity, enumValue);
        } catch (Exception e) {
            throw new RuntimeException("Error setting value " + fieldEntry.getValue() + " for field " + fieldEntry.getKey(), e);
        }
    }

    public static boolean isSuitable(Method method) {
        return method.getParameterTypes().length > 0 && method.getParameterTypes()[0].isEnum();
    }
}

/*
 * Clears a field by calling its setter with null, first recording the removal in change history
 * when the handler accepts items and the current value is non-null. With a Mapper annotation, the
 * old value goes to a ChangeHistoryMapper as a deletion item. Otherwise it is formatted and added
 * to the handler, with a null new value, under the field's upper-underscore name.
 */
package com.briledex.testmanager.model.mapper;

import com.google.common.base.CaseFormat;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

// When a field has a null value, we treat it as setting it to null value
public class NullValueFieldMapper<T> implements FieldMapper {
    private final T entity;
    private final Method method;

    public NullValueFieldMapper(T entity, Method method) {
        this.entity = entity;
        this.method = method;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void map(ChangeHistoryHandler historyHandler) {
        try {
            handleChangeHistory(historyHandler);
            // Wrapping null in an Object array passes one null argument; a bare null would be read
            // as the whole varargs array.
            method.invoke(entity, new Object[]{null});
        } catch (Exception e) {
            throw new RuntimeException("Error setting null value for method " + method.getName(), e);
        }
    }

    private void handleChangeHistory(ChangeHistoryHandler historyHandler) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // History is read before the setter runs, because afterwards the getter would return null.
        if (historyHandler == null || !historyHandler.acceptHistoryItems()) return;

        String fieldName = EntityReflectionHelper.inferFieldName(method);
        Method getter = EntityReflectionHelper.inferGetterFromFieldName(entity.getClass(), fieldName);
        // Nothing is recorded when the field is already null.
        if (getter.invoke(entity) != null) {
            Object oldValue = getter.invoke(entity);
            if (method.isAnnotationPresent(Mapper.class)) {
                Class<? extends ChangeHistoryMapper> mapperClass = method.getAnnotation(Mapper.class).value();
                fieldName = method.getAnnotation(Mapper.class).fieldname();
                ChangeHistoryMapper mapper = mapperClass.getDeclaredConstructor(historyHandler.getClass(), String.class).newInstance(historyHandler, fieldName);
                mapper.setOriginalValue(oldValue);
                mapper.addDeletionHistoryItem(oldValue);

            } else {
                String formatedOldValue = EntityReflectionHelper.applyFormatterAnnotationRule(method, oldValue);
                // When formatting left the text equal to toString, the text is replaced by
                // applyChangeHistoryAttributeAnnotationRule applied to the owning entity.
                if (oldValue != null && oldValue.toString().equals(formatedOldValue)) {
                    formatedOldValue = EntityReflectionHelper.applyChangeHistoryAttributeAnnotationRule(method, entity);
                }

                // The key is derived from the field name, e.g. dueDate gives DUE_DATE.
                historyHandler.addNewHistoryItem(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, fieldName), formatedOldValue, null);
            }
        }
    }

    public static boolean isSuitable(Map.Entry<String, Object> fieldEntry) {
        return fieldEntry.getValue() == null;
    }
}

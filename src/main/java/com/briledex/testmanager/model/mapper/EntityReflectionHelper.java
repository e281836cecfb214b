/*
 * Static reflection helpers that the field mappers use to classify entity accessor methods,
 * convert between field names and getters or setters, call an entity's getID method and turn
 * values into change-history text. Classification goes by name prefix and relationship
 * annotations. Any method starting with "get" or "set" counts as an accessor, and a non-primitive,
 * non-String, non-Date type marks a one-to-one link. History text comes from a Formatter
 * annotation's formatter class or from a getter named by ChangeHistoryAttribute. Failing those, it
 * falls back to toString or the entity id.
 */
package com.briledex.testmanager.model.mapper;

import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryAttribute;
import com.briledex.testmanager.model.mapper.changehistory.formatter.ChangeHistoryFormatter;
import com.briledex.testmanager.model.mapper.changehistory.formatter.Formatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ClassUtils;

// Contains a series of static methods for reflection-related operations
public class EntityReflectionHelper {
    /**
     * Returns only the first directly implemented interface. A class with no interfaces throws
     * ArrayIndexOutOfBoundsException, and for a class with several interfaces the result depends
     * on declaration order.
     */
    public static Class<?> getInterface(Class<?> entityClass) {
        return entityClass.getInterfaces()[0];
    }

    public static boolean isGetter(Method method) {
        return method.getName().startsWith("get");
    }

    public static boolean isSetter(Method method) {
        return method.getName().startsWith("set");
    }

    // Infers a field name based on a getter or setter
    public static String inferFieldName(Method method) {
        // Drops the three-letter prefix and lowercases the next letter, so getTestName gives
        // testName and setX gives x. getID is special-cased because the generic rule would give
        // iD. A name only three characters long throws StringIndexOutOfBoundsException.
        return "getID".equals(method.getName())
                ? "id"
                : Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
    }

    // Fields that are implicitly primitives will be shortcut in this step
    public static boolean isPrimitiveType(Class<?> clazz) {
        // Primitives, their wrappers, String and Date or any Date subclass count as plain values
        // rather than related entities.
        return ClassUtils.isPrimitiveOrWrapper(clazz) || String.class.equals(clazz) || isDate(clazz);
    }

    public static boolean isManyToMany(Method method) {
        return method.getAnnotation(ManyToMany.class) != null;
    }

    public static boolean isOneToMany(Method method) {
        return method.getAnnotation(OneToMany.class) != null;
    }

    public static boolean isOneToOne(Method method) {
        // Relationship annotations take precedence, so a getter annotated as many-to-many or
        // one-to-many is never reported as one-to-one.
        if (isManyToMany(method) || isOneToMany(method)) {
            return false;
        }

        // The length check keeps index 0 valid, so a setter without parameters is never
        // one-to-one.
        return (isGetter(method) && !isPrimitiveType(method.getReturnType())) ||
                (isSetter(method) && method.getParameterTypes().length > 0 && !isPrimitiveType(method.getParameterTypes()[0]));
    }

    public static Method getIdMethod(Class<?> entityClass) throws NoSuchMethodException {
        // When the first interface is RawEntity itself, the given class is treated as the entity
        // interface and searched directly; otherwise the search moves to its first interface.
        // getDeclaredMethod does not look in superinterfaces, so getID must be declared on that
        // exact type.
        if (getInterface(entityClass).equals(RawEntity.class)) {
            return entityClass.getDeclaredMethod("getID");
        }

        return getInterface(entityClass).getDeclaredMethod("getID");
    }

    private static boolean isDate(Class<?> clazz) {
        if (Date.class.equals(clazz)) {
            return true;
        }
        // Walks the superclass chain until it reaches null, so java.sql.Timestamp counts as a
        // date. Interfaces are not examined.
        return clazz.getSuperclass() == null ? false : isDate(clazz.getSuperclass());
    }

    public static Method inferGetterFromFieldName(Class<?> clazz, String fieldName) throws NoSuchMethodException {
        return inferGetterOrSetterFromFieldName(clazz, fieldName, true);
    }

    public static Method inferSetterFromFieldName(Class<?> clazz, String fieldName) throws NoSuchMethodException {
        return inferGetterOrSetterFromFieldName(clazz, fieldName, false);
    }

    private static Method inferGetterOrSetterFromFieldName(Class<?> clazz, String fieldName, boolean isGetter) throws NoSuchMethodException {
        // capitalize upper-cases only the first letter, e.g. field title with isGetter false gives
        // setTitle.
        String getterName = (isGetter ? "get" : "set").concat(StringUtils.capitalize(fieldName));
        // Finds only a no-argument method declared on clazz itself; inherited methods are not
        // searched and a miss throws NoSuchMethodException.
        return clazz.getDeclaredMethod(getterName);
    }

    public static Object getIdMethodValue(Class<?> entityClass, RawEntity<?> entity)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        return getIdMethod(entityClass).invoke(entity);
    }

    // use annotation @Formatter to provide suitable formatting for change history
    public static String applyFormatterAnnotationRule(Method method, Object input)
            throws InstantiationException, IllegalAccessException {
        // A Formatter annotation takes precedence, and a new formatter is created reflectively on
        // every call, so the formatter class needs an accessible no-argument constructor.
        if (method.isAnnotationPresent(Formatter.class)) {

            Class<? extends ChangeHistoryFormatter> formatter = method.getAnnotation(Formatter.class).value();
            ChangeHistoryFormatter instance = formatter.newInstance();
            return instance.format(input);
        }
        // Without a formatter, a null input stays null instead of becoming the text "null".
        return input == null ? null : input.toString();
    }

    // use annotation @ChangeHistoryAttribute to provide change history formatting
    public static <T> String applyChangeHistoryAttributeAnnotationRule(Method method, Object genericEntity)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        RawEntity<T> entity = ((RawEntity<T>) genericEntity);
        if (genericEntity == null) return null;

        // The annotation value names a field whose getter on the entity's runtime class supplies
        // the text, e.g. value name calls getName. Without the annotation, the entity's id is
        // used.
        if (method.isAnnotationPresent(ChangeHistoryAttribute.class)) {
            String attribute = method.getAnnotation(ChangeHistoryAttribute.class).value();
            Method attributeGetter = EntityReflectionHelper.inferGetterFromFieldName(entity.getClass(), attribute);
            return attributeGetter.invoke(genericEntity).toString();
        } else {
            return EntityReflectionHelper.getIdMethodValue(entity.getEntityType(), entity).toString();
        }
    }

    /**
     * A getter is returned unchanged. Any other method goes from field name to the getter on the
     * same declaring class, e.g. setStatus leads to getStatus.
     */
    public static Method inferGetterFromSetter(Method method) throws NoSuchMethodException {
        if (EntityReflectionHelper.isGetter(method))
            return method;
        else {
            return EntityReflectionHelper.inferGetterFromFieldName(method.getDeclaringClass(), EntityReflectionHelper.inferFieldName(method));
        }
    }

}

package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.lang.reflect.Method;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;

/**
 * Defines the rule to map inverse relation from an entity.
 *
 */
public class CircularReferenceFieldMappingRule implements FieldMappingRule {

    /**
     * Cached once resolved. An unresolved name ("") is not cached, so it is looked up again on
     * each call.
     */
    private String fieldName;
    private final Method fieldGetterMethod;

    public CircularReferenceFieldMappingRule(Method fieldGetterMethod) {

        this.fieldGetterMethod = fieldGetterMethod;
    }

    @Override
    public String getFieldName() {

        if (fieldName != null) return fieldName;

        OneToMany oneToManyAnnotation;
        if ((oneToManyAnnotation = fieldGetterMethod.getAnnotation(OneToMany.class)) != null) {

            // The reverse value is a getter name, e.g. "getTestPlan" gives "testPlan".
            return fieldName = getReverseFieldName(oneToManyAnnotation.reverse());
        }

        ManyToMany manyToManyAnnotation;
        if ((manyToManyAnnotation = fieldGetterMethod.getAnnotation(ManyToMany.class)) != null) {

            // Many-to-many fields are plural, e.g. reverse "getTestCase" gives "testCases".
            return fieldName = getReverseFieldName(manyToManyAnnotation.reverse()) + "s";
        }

        // cannot resolve inverse relation field name by annotations, trying to guess following
        // the naming conventions
        Method[] declaredMethods = fieldGetterMethod.getReturnType().getDeclaredMethods();
        // Fallback: the first method on the related type returning an array of this getter's
        // declaring class. getDeclaredMethods has no fixed order, so with several candidates the
        // match is not predictable.
        for (Method declaredMethod : declaredMethods) {

            if (declaredMethod.getReturnType().isArray() &&
                    declaredMethod.getReturnType().getComponentType().equals(fieldGetterMethod.getDeclaringClass())) {

                return fieldName = getReverseFieldName(declaredMethod.getName());
            }
        }

        // cannot be resolved, skipping
        return "";
    }

    @Override
    public String getMappedFieldName() {

        // currently no mapped field name is considered for inverse relations
        return null;
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod) {

        return null;
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) {

        return null;
    }

    /**
     * Assumes a three-character prefix such as "get"; a name shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    private static String getReverseFieldName(String reverseMethodName) {

        // get method name starting after 3rd char i.e. getEntity()
        return Character.toLowerCase(reverseMethodName.charAt(3)) + reverseMethodName.substring(4);
    }
}

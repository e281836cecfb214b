/*
 * Brings a many-to-many link, stored as rows of a join entity, in line with a list of maps given
 * for the field. The ManyToMany annotation supplies the join class and the reverse and through
 * getter names. The join setters and the join table's column names are derived from those. A
 * listed item without a known id gets a new join row, and an item already linked is left alone.
 * Linked items missing from the list lose their join rows in one delete query.
 */
package com.briledex.testmanager.model.mapper;

import com.google.common.base.CaseFormat;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.ManyToMany;
import net.java.ao.RawEntity;

import org.apache.commons.lang.ArrayUtils;

public class ManyToManyFieldMapper<T extends RawEntity<?>> implements FieldMapper {
    private final DTOMapper dtoMapper;
    private final T entity;
    private final Method method;
    private final Map.Entry<String, Object> fieldEntry;

    public ManyToManyFieldMapper(DTOMapper dtoMapper, T entity, Method method, Map.Entry<String, Object> fieldEntry) {
        this.dtoMapper = dtoMapper;
        this.entity = entity;
        this.method = method;
        this.fieldEntry = fieldEntry;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // The set operation replaces the relationships: new ones are created, existing ones are kept
    // and relationships missing from the given list are deleted
    @Override
    public void map(ChangeHistoryHandler historyHandler) {
        try {
            ManyToMany annotation = method.getAnnotation(ManyToMany.class);
            Class<? extends RawEntity> relationshipClass = annotation.value();
            // Turns the reverse getter name into its setter, e.g. getTestCase becomes setTestCase;
            // the through getter is converted the same way.
            String annotationReverseSetter = "set" + annotation.reverse().substring(3);
            String annotationThroughGetter = annotation.through();
            String annotationThroughSetter = "set" + annotation.through().substring(3);

            // The reverse setter must take exactly the owning entity's type, and the through
            // setter the through getter's return type, or getMethod throws.
            Method entitySetterMethod = relationshipClass.getMethod(annotationReverseSetter, entity.getEntityType());
            Method dependencySetterMethod = relationshipClass.getMethod(annotationThroughSetter, relationshipClass.getMethod(annotationThroughGetter).getReturnType());

            Class<? extends RawEntity> dependencyClass = (Class<? extends RawEntity>) method.getReturnType().getComponentType();
            RawEntity<?>[] currentDependencies = (RawEntity[]) method.invoke(entity);
            ArrayList<Object> dependenciesIds = new ArrayList<>();
            Method idMethod = EntityReflectionHelper.getIdMethod(dependencyClass);
            // Collects the ids of the dependents linked now, read through the dependency
            // interface's getID.
            for (RawEntity<?> currentDependency : currentDependencies) {
                dependenciesIds.add(idMethod.invoke(currentDependency));
            }

            ArrayList<Object> alreadyExistingDependencyIds = new ArrayList<>();
            for (Map<String, Object> value : (List<Map<String, Object>>) fieldEntry.getValue()) {
                // mapFields runs for every listed map, including those whose link already exists,
                // so existing dependents are still updated from their maps.
                RawEntity<?> rawEntity = dtoMapper.mapFields(dependencyClass, value);

                // Ids are compared with equals, so a map's id must have the same boxed type as the
                // getID result to count as already linked.
                if (value.get("id") != null && dependenciesIds.contains(value.get("id"))) {
                    alreadyExistingDependencyIds.add(value.get("id")); // don't do anything about preexisting
                } else {
                    RawEntity<?> relationship = dtoMapper.getActiveObjects().create(relationshipClass, new DBParam[0]);
                    entitySetterMethod.invoke(relationship, entity);
                    dependencySetterMethod.invoke(relationship, rawEntity);
                    relationship.save();
                }
            }

            // Leaves the ids linked now but absent from the list. With links 1, 2, 3 and listed
            // ids 2, 3, 4, only 1 remains, and 4 has already received a new join row.
            dependenciesIds.removeAll(alreadyExistingDependencyIds);

            if (dependenciesIds.isEmpty()) { // nothing to delete here
                return;
            }

            // Column names come from the getter names, e.g. reverse getTestCase gives TEST_CASE_ID
            // and through getRequirement gives REQUIREMENT_ID.
            String idFieldEntity = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, annotation.reverse().substring(3) + "Id");
            String idFieldRelationship = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, annotation.through().substring(3) + "Id");

            Object entityId = EntityReflectionHelper.getIdMethod(entity.getEntityType()).invoke(entity);
            // The query parameters are the owner's id first, then the remaining dependency ids in
            // list order, matching the placeholders.
            String criteria = idFieldEntity + " = ? AND " + idFieldRelationship + " IN (" + QueryUtils.queryPlaceholder(dependenciesIds) + ")";

            dtoMapper.getActiveObjects().delete(dtoMapper.getActiveObjects().find(relationshipClass,
                    criteria,
                    ArrayUtils.addAll(new Object[]{entityId}, dependenciesIds.toArray()))
            );
        } catch (Exception e) {
            throw new RuntimeException("Error setting value " + fieldEntry.getValue() + " for field " + fieldEntry.getKey(), e);
        }
    }

    public static boolean isSuitable(Method method) {
        return EntityReflectionHelper.isManyToMany(method);
    }
}

/*
 * Brings a one-to-many field in line with a list of maps; the getter returns an array of
 * dependents, each pointing back to the owner through a reverse setter. For an entity not just
 * created, current dependents missing from the list are removed first. They are deleted when the
 * reverse setter carries DeleteEntityOnSettingNull, and otherwise detached by setting the back
 * reference to null. Each listed map is then turned into a dependent through mapFields, linked to
 * the owner and saved. With a Mapper annotation and an accepting handler, a ChangeHistoryMapper
 * records each removal, and each saved item with its previous version.
 */
package com.briledex.testmanager.model.mapper;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.Mapper;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.RawEntity;

public class OneToManyFieldMapper<T extends RawEntity<?>> implements FieldMapper {
    private final DTOMapper dtoMapper;
    private final T entity;
    private final Method method;
    private final Map.Entry<String, Object> fieldEntry;
    /**
     * True for a newly created owner, which has no existing dependents to read, remove or index.
     */
    private final boolean justCreated;

    public OneToManyFieldMapper(DTOMapper dtoMapper, T entity, Method method, Map.Entry<String, Object> fieldEntry,
                                boolean justCreated) {
        this.dtoMapper = dtoMapper;
        this.entity = entity;
        this.method = method;
        this.fieldEntry = fieldEntry;
        this.justCreated = justCreated;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // maps the dependencies and, for existing entities, handles deletion of dependencies that are
    // not part of the set values
    @Override
    public void map(ChangeHistoryHandler historyHandler) {
        try {
            Class<? extends RawEntity> dependencyClass = (Class<? extends RawEntity>) method.getReturnType().getComponentType();
            // Reads the first declared annotation as OneToMany, so that annotation must come first
            // on the getter. The reverse getter name becomes a setter name, e.g. getTestRun gives
            // setTestRun.
            Method reverseMethod = getReverseMethod(dependencyClass, ((OneToMany) method.getDeclaredAnnotations()[0]).reverse());

            ChangeHistoryMapper mapper = null;
            if (historyHandler != null && historyHandler.acceptHistoryItems() && method.isAnnotationPresent(Mapper.class)) {
                Class<? extends ChangeHistoryMapper> mapperClass = method.getAnnotation(Mapper.class).value();
                String fieldName = method.getAnnotation(Mapper.class).fieldname();
                mapper = mapperClass.getDeclaredConstructor(historyHandler.getClass(), String.class).newInstance(historyHandler, fieldName);
            }

            // Maps current dependent ids to entities so each listed map can find its previous
            // version for history; filled only when a mapper exists.
            Map<Integer, RawEntity<?>> rawEntitiesIndex = new HashMap<>();

            if (!justCreated) {
                RawEntity<?>[] rawEntities = (RawEntity[]) method.invoke(this.entity);
                // Removed dependents are handled before any listed map is applied, using the array
                // read just above.
                deleteRemovedDependencies(method.getReturnType().getComponentType(), rawEntities, (List<Map<String, Object>>) fieldEntry.getValue(), reverseMethod, mapper);
                if (mapper != null) {
                    for (RawEntity<?> entity : rawEntities) {
                        Object idMethodValue = EntityReflectionHelper.getIdMethodValue(entity.getEntityType(), entity);
                        // The id is parsed from its string form, so a non-numeric id throws
                        // NumberFormatException.
                        rawEntitiesIndex.put(Integer.valueOf(idMethodValue.toString()), entity);
                    }
                }
            }

            for (Map<String, Object> value : (List<Map<String, Object>>) fieldEntry.getValue()) {
                if (mapper != null && !justCreated) {
                    // The map's id must be an Integer equal to an indexed key; a map without an
                    // id, or with another type, gives null as the original value.
                    RawEntity<?> foundRawEntity = rawEntitiesIndex.get(value.get("id"));
                    mapper.setOriginalValue(foundRawEntity);
                }

                // The dependent's back reference is set to the owner after mapping and before
                // save, so each saved item belongs to this entity.
                RawEntity<?> rawEntity = dtoMapper.mapFields(dependencyClass, value, true, new FieldMappingRule[0]);
                reverseMethod.invoke(rawEntity, this.entity);
                rawEntity.save();
                if (mapper != null) {
                    mapper.addNewHistoryItem(rawEntity);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error setting value " + fieldEntry.getValue() + " for field " + fieldEntry.getKey(), e);
        }
    }

    public static boolean isSuitable(Method method) {
        return EntityReflectionHelper.isOneToMany(method);
    }

    private void deleteRemovedDependencies(Class<?> entityClass, RawEntity<?>[] entities, List<Map<String, Object>> newEntityList, Method reverseMethod, ChangeHistoryMapper mapper) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Lists.transform gives a lazy view, so each contains call reads the ids from the maps
        // again and compares them with equals against getID results.
        List<Object> ids = Lists.transform(newEntityList, new Function<Map<String, Object>, Object>() {
            @Override
            public Object apply(@Nullable Map<String, Object> input) {
                return input.get("id");
            }
        });

        Method getIdMethod = EntityReflectionHelper.getIdMethod(entityClass);

        for (RawEntity<?> entity : entities) {
            if (!ids.contains(getIdMethod.invoke(entity))) {
                if (mapper != null) {
                    mapper.addDeletionHistoryItem(entity);
                }

                // The annotation on the reverse setter chooses between deleting the dependent and
                // detaching it.
                DeleteEntityOnSettingNull deleteAnnotation = reverseMethod.getAnnotation(DeleteEntityOnSettingNull.class);
                if (deleteAnnotation != null) {
                    try {
                        // A new listener instance is created for each removed dependent and is
                        // given its id before the entity is deleted.
                        deleteAnnotation.listener().newInstance().onDelete(getIdMethod.invoke(entity), dtoMapper.getActiveObjects());
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e);
                    }
                    dtoMapper.getActiveObjects().delete(entity);
                } else {
                    // The dependent is kept, with its back reference cleared and saved.
                    reverseMethod.invoke(entity, new Object[]{null});
                    entity.save();
                }
            }
        }
    }

    private Method getReverseMethod(Class<? extends RawEntity> entityClass, String reverseGetterMethod) {
        Method[] declaredMethods = entityClass.getDeclaredMethods();
        for (Method method : declaredMethods) {
            // Matches by name only and returns the first declared match; with no match, null is
            // returned and the invoke in map then fails and is wrapped.
            if (method.getName().equals("set" + reverseGetterMethod.substring(3))) {
                return method;
            }
        }

        return null;
    }
}

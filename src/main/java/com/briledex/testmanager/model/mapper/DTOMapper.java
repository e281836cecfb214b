/*
 * mapFields drives the whole write: it finds or creates the entity, asks getFieldMapper for one
 * FieldMapper per key, with findMethod supplying the setter and getter it inspects, then runs the
 * mappers in priority order. The entity is saved each time the priority changes and once more at
 * the end. The optional ChangeHistoryHandler is handed to every mapper and written only after that
 * final save. Auditable fields are filled just before the final save, so they are stored in the
 * same write as the mapped values.
 */
package com.briledex.testmanager.model.mapper;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.model.activeobjects.AuditableEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;
import com.briledex.testmanager.utils.DateUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes a map of field name to value, as the REST services receive it, into a new or an existing
 * entity.
 *
 * <p>
 * A map with a non-null "id" updates that entity, and any other map creates one. Each other key
 * names a field: a setter for a plain value, an enum or a related entity, a "...Id" key for a
 * related entity given by ID ("folderId" sets setFolder), or an array getter for a one-to-many or
 * many-to-many relation whose value is a list of maps. A rule given for a key takes over that key;
 * keys that name no field are skipped. Plain values are written first, then relations and rules.
 * </p>
 *
 * <p>
 * Types carrying {@link SaveHistory} get a change history entry under the current user: CREATE for
 * a new entity, and UPDATE, listing the changed fields, for an existing one. Auditable entities
 * get the current user and UTC date as creator or updater.
 * </p>
 */
@Component
public class DTOMapper<T extends RawEntity<K>, K> {

    /**
     * Used to look up and create the mapped entity, and handed to each ChangeHistoryHandler.
     */
    private final ActiveObjects activeObjects;
    /**
     * Source of the current user's key for the audit fields and the history entry.
     */
    private final UserManager userManager;

    /**
     * Both services come from the host through component imports; the user manager is imported
     * under the bean name salUserManager.
     */
    @Autowired
    public DTOMapper(@ComponentImport ActiveObjects activeObjects, @ComponentImport("salUserManager") UserManager userManager) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;
    }

    public ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    /**
     * Top-level mapping, not a dependency, so a type with SaveHistory gets its own history entry.
     */
    public T mapFields(Class<T> entityClass, Map<String, Object> fields, FieldMappingRule... fieldMappingRules) {
        return mapFields(entityClass, fields, false, fieldMappingRules);
    }

    /**
     * @param dependency true for an entity mapped as part of another one, such as the items of a
     *                   one-to-many field; it keeps no change history of its own, since the owner's
     *                   field mapper records the change
     */
    public T mapFields(Class<T> entityClass, Map<String, Object> fields, boolean dependency, FieldMappingRule[] fieldMappingRules) {
        // A null rule array counts as no rules, so later rule lookups need no null check.
        FieldMappingRule[] rules = fieldMappingRules == null ? new FieldMappingRule[0] : fieldMappingRules;
        Object id = fields.get("id");
        // Without an id there is no lookup; with one, the ID column is queried and only the first
        // match is used.
        T[] foundEntities = id == null ? null : activeObjects.find(entityClass, Query.select().where("ID = ?", id));
        // An entity created under a given id counts as new, like one created without.
        boolean justCreated = foundEntities == null || foundEntities.length == 0;
        T entity;
        if (!justCreated) {
            entity = foundEntities[0];
        } else if (id == null) {
            // No id given, so the store assigns the key.
            entity = activeObjects.create(entityClass, new DBParam[0]);
        } else if (entityClass.isAnnotationPresent(CreateIfNotPresent.class)) {
            // The given id becomes the key of the new row, so a later map with the same id updates
            // that row.
            entity = activeObjects.create(entityClass, new DBParam("ID", id));
        } else {
            // An unknown id on a type without CreateIfNotPresent fails before any field is
            // written.
            throw new NotFoundException("Entity " + entityClass.getName() + " not found with id " + id);
        }

        SaveHistory saveHistory = entityClass.getAnnotation(SaveHistory.class);
        // No handler, and so no history, for types without SaveHistory or for dependencies; the
        // mappers then receive null.
        ChangeHistoryHandler historyHandler = saveHistory == null || dependency ? null : new ChangeHistoryHandler(activeObjects,
                justCreated ? ChangeHistoryEntity.HistoryType.CREATE : ChangeHistoryEntity.HistoryType.UPDATE);

        List<FieldMapper> fieldMappers = new ArrayList<>();
        for (Map.Entry<String, Object> fieldEntry : fields.entrySet()) {
            // The id key only selects the entity and is never written as a field.
            FieldMapper fieldMapper = "id".equals(fieldEntry.getKey()) ? null : getFieldMapper(entityClass, entity, fieldEntry, rules, justCreated);
            if (fieldMapper != null) {
                fieldMappers.add(fieldMapper);
            }
        }
        // Stable sort: within a priority the map's order is kept. The entity is saved before the
        // relations are mapped, so they see its plain values.
        fieldMappers.sort(Comparator.comparingInt(FieldMapper::getPriority));
        // Priority of the group being mapped; null until the first mapper runs, so nothing is
        // saved before it. Example with priorities 0, 0, 1: map, map, save, map, then the final
        // save below.
        Integer savedPriority = null;
        for (FieldMapper fieldMapper : fieldMappers) {
            if (savedPriority != null && savedPriority != fieldMapper.getPriority()) {
                entity.save();
            }
            savedPriority = fieldMapper.getPriority();
            // Every mapper receives the same handler, or null when no history is kept.
            fieldMapper.map(historyHandler);
        }

        // Null when the user manager gives no remote user key; the audit fields and the history
        // are then given null.
        String userKey = getCurrentUserKey();
        if (entity instanceof AuditableEntity) {
            // Filled before the save below, so the audit values are stored together with the
            // mapped ones.
            handleAuditableFields((AuditableEntity) entity, justCreated, userKey);
        }
        entity.save();

        if (historyHandler != null) {
            // Runs after the final save, so the history is written only once the entity's values
            // are stored.
            historyHandler.saveChangeHistory(saveHistory.source(), userKey, entity);
        }
        return entity;
    }

    /**
     * Picks the field mapper for one key, or null when the key names no field.
     */
    private FieldMapper getFieldMapper(Class<T> entityClass, T entity, Map.Entry<String, Object> fieldEntry,
                                       FieldMappingRule[] rules, boolean justCreated) {
        String key = fieldEntry.getKey();
        // Example: key "folderId" first looks for setFolderId and, failing that, setFolder.
        Method setter = findMethod(entityClass, "set", key, 1);
        if (setter == null && key.endsWith("Id")) {
            setter = findMethod(entityClass, "set", StringUtils.removeEnd(key, "Id"), 1);
        }
        // The getter is looked up with the key as given, without trimming "Id", so "folderId"
        // never reaches getFolder.
        Method getter = findMethod(entityClass, "get", key, 0);

        // Tested before any rule, so a key NullValueFieldMapper accepts is handled by it even when
        // a rule names the key; without a setter the key is skipped.
        if (NullValueFieldMapper.isSuitable(fieldEntry)) {
            return setter == null ? null : new NullValueFieldMapper<>(entity, setter);
        }
        // A rule wins over every type-based mapper; it is given the setter when there is one and
        // the getter otherwise.
        if (MappingRuleFieldMapper.isSuitable(rules, fieldEntry)) {
            if (setter != null || getter != null) {
                return new MappingRuleFieldMapper<>(this, rules, entity, fieldEntry, setter != null ? setter : getter);
            }
            // A rule key with no accessor is kept only if the type lists it in
            // AdditionalMappedField; otherwise the rule is ignored for this entity.
            AdditionalMappedField additionalFields = entityClass.getAnnotation(AdditionalMappedField.class);
            return additionalFields != null && Arrays.asList(additionalFields.fieldNames()).contains(key)
                    ? new MappingRuleForAdditionalFieldMapper<>(this, MappingRuleFieldMapper.getFieldMappingRule(rules, key), entity, fieldEntry)
                    : null;
        }
        // The remaining tests run in this order and the first that passes picks the mapper, so
        // reordering them can change which mapper an accessor gets.
        if (setter != null && EnumFieldMapper.isSuitable(setter)) {
            return new EnumFieldMapper<>(entity, setter, fieldEntry);
        }
        if (setter != null && PrimitiveFieldMapper.isSuitable(setter)) {
            return new PrimitiveFieldMapper<>(entity, setter, fieldEntry);
        }
        // Array getters are tried as one-to-many before many-to-many; only the one-to-many mapper
        // is told whether the entity was just created.
        if (getter != null && OneToManyFieldMapper.isSuitable(getter)) {
            return new OneToManyFieldMapper<>(this, entity, getter, fieldEntry, justCreated);
        }
        if (getter != null && ManyToManyFieldMapper.isSuitable(getter)) {
            return new ManyToManyFieldMapper<>(this, entity, getter, fieldEntry);
        }
        if (setter != null && OneToOneFieldMapper.isSuitable(setter)) {
            return new OneToOneFieldMapper<>(this, entity, setter, fieldEntry);
        }
        // A key matching no accessor or mapper is skipped without an error.
        return null;
    }

    /**
     * A public method of the entity interface, inherited ones included, such as setName for
     * ("set", "name", 1).
     */
    private static Method findMethod(Class<?> entityClass, String prefix, String fieldName, int parameterCount) {
        // Example: ("get", "status", 0) looks for getStatus with no parameters; the first method
        // with that name and parameter count wins.
        String methodName = prefix + StringUtils.capitalize(fieldName);
        for (Method method : entityClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * A new entity gets its creator unless the map gave one; an updated one gets its updater.
     */
    private static void handleAuditableFields(AuditableEntity auditableEntity, boolean justCreated, String userKey) {
        // One timestamp serves both date fields written here.
        Date currentDate = DateUtils.getCurrentUTCDate();
        if (justCreated) {
            // Creator values already written by the mappers from the map are kept.
            if (auditableEntity.getCreatedBy() == null) {
                auditableEntity.setCreatedBy(userKey);
            }
            if (auditableEntity.getCreatedOn() == null) {
                auditableEntity.setCreatedOn(currentDate);
            }
        } else {
            // Updater and update date are always overwritten, even when the map gave values for
            // them.
            auditableEntity.setUpdatedBy(userKey);
            auditableEntity.setUpdatedOn(currentDate);
        }
    }

    private String getCurrentUserKey() {
        UserKey userKey = userManager.getRemoteUserKey();
        // With no key the result is null rather than an exception.
        return userKey == null ? null : userKey.getStringValue();
    }
}

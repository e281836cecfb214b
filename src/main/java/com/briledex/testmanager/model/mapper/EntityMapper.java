/*
 * mapFields seeds a recursion: mapEntity walks the sorted getters of one entity and sends each
 * field either to mapRuleField, when the owner rule or findRule names it, or to mapField, which
 * copies values and calls mapEntity again for related entities. Two paths travel down the
 * recursion: the entity path, checked against the filter and the rejection, and the rule path,
 * matched against rule names. The filter and the rejection are instance state set by the fluent
 * filter and reject calls and read by every later mapping call; rule mappers get a new instance
 * sharing them.
 */
package com.briledex.testmanager.model.mapper;

import com.briledex.testmanager.model.mapper.rule.CircularReferenceFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.utils.DateUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Maps entities to maps of field name to value, the shape the REST services answer with.
 *
 * <p>
 * Every getter of the entity interface gives one field, named after the getter, unless it carries
 * {@link InternalField}. Plain values (numbers, text, booleans, enums) are copied, dates are
 * written as text in {@link DateUtils#DEFAULT_DATE_FORMAT}. A single related entity gives its ID
 * under the field name plus "Id" (getFolder gives "folderId"); it is mapped as a nested map under
 * its own name only when the filter names it, as in "folder" or "folder(name)". Entity arrays
 * (one-to-many and many-to-many getters) give lists of nested maps. Null values are left out.
 * </p>
 *
 * <p>
 * Field names given to {@link #filter(FieldMatcher)} and {@link #reject(FieldMatcher)} are dotted
 * paths from the top entity, so "status.group" is the group of the nested status. A rule replaces
 * the field it names, at the top entity and in nested single entities; a dotted rule name such as
 * "folder.name" names a field of a nested entity. A rule's output goes under its mapped field
 * name. The nested entities of a relation get a {@link CircularReferenceFieldMappingRule}, so the
 * field leading back to the owner is left out.
 * </p>
 */
public class EntityMapper {

    /**
     * Suffix of the key that carries a related entity's ID, and of the filter path that controls
     * that key, as in "folderId".
     */
    private static final String ID_SUFFIX = "Id";

    /**
     * Never null; consulted after the rules passed to each mapFields call.
     */
    private final FieldMappingRule[] fieldMappingRules;
    /**
     * Path of the field this mapper maps, for filtering; empty for a mapper made by a caller. A
     * rule gets a mapper with the path of its field, so its nested maps are filtered like the
     * entity's own.
     */
    private final String path;
    /**
     * Null maps all fields; single related entities then appear only by ID, since isRequested
     * needs a filter.
     */
    private FieldMatcher fieldFilter;
    /**
     * Consulted only through matchField, both for a field's path and for its Id key.
     */
    private FieldMatcher fieldRejection;

    /**
     * Starts at the top entity with no filter or rejection.
     */
    public EntityMapper(FieldMappingRule... fieldMappingRules) {
        this("", fieldMappingRules, null, null);
    }

    /**
     * Used for rule mappers, which get a path and the current filter and rejection but no rules of
     * their own.
     */
    private EntityMapper(String path, FieldMappingRule[] fieldMappingRules, FieldMatcher fieldFilter, FieldMatcher fieldRejection) {
        this.path = path;
        this.fieldMappingRules = fieldMappingRules == null ? new FieldMappingRule[0] : fieldMappingRules;
        this.fieldFilter = fieldFilter;
        this.fieldRejection = fieldRejection;
    }

    /**
     * Keeps only the matched fields; null maps every field. Replaces any earlier filter.
     */
    public EntityMapper filter(FieldMatcher fieldMatcher) {
        // The change affects every later mapping through this instance.
        this.fieldFilter = fieldMatcher;
        return this;
    }

    /**
     * Leaves out the fields the matcher names exactly, besides those of an earlier rejection; null
     * adds none.
     */
    public EntityMapper reject(FieldMatcher fieldMatcher) {
        FieldMatcher earlier = this.fieldRejection;
        // Example: with no earlier rejection the new matcher is kept as is; a null argument keeps
        // the earlier one; with both, a field is rejected when either matches.
        this.fieldRejection = earlier == null || fieldMatcher == null ? (earlier == null ? fieldMatcher : earlier)
                : new FieldMatcher("") {
                    // Only matchField is overridden, since rejection never calls the matcher's
                    // other methods.
                    @Override
                    public boolean matchField(String fieldName) {
                        return earlier.matchField(fieldName) || fieldMatcher.matchField(fieldName);
                    }
                };
        return this;
    }

    /**
     * Maps one entity; a null entity gives null. The given rules come before the constructor's.
     */
    public Map<String, Object> mapFields(RawEntity<?> entity, FieldMappingRule... fieldMappingRules) {
        if (entity == null) {
            return null;
        }
        // Per-call rules go first and findRule takes the first match, so a per-call rule overrides
        // a constructor rule for the same field.
        List<FieldMappingRule> rules = new ArrayList<>();
        if (fieldMappingRules != null) {
            rules.addAll(Arrays.asList(fieldMappingRules));
        }
        rules.addAll(Arrays.asList(this.fieldMappingRules));
        // The mapper's own path starts the entity path, while the rule path starts empty, so rule
        // names are read from this entity.
        return mapEntity(entity, path, "", rules, null);
    }

    public List<Map<String, Object>> mapAll(RawEntity<?>[] entities, FieldMappingRule... fieldMappingRules) {
        List<Map<String, Object>> mappedEntities = new ArrayList<>();
        // Each element is mapped with the same per-call rules; a null element gives a null entry
        // in the list.
        for (RawEntity<?> entity : entities) {
            mappedEntities.add(mapFields(entity, fieldMappingRules));
        }
        return mappedEntities;
    }

    /**
     * @param entityPath path of the entity for the filter and the rejection
     * @param rulePath   path of the entity below the one the rules were given for
     * @param ownerRule  rule for the field leading back to the owner, or null
     */
    private Map<String, Object> mapEntity(RawEntity<?> entity, String entityPath, String rulePath,
                                          List<FieldMappingRule> rules, FieldMappingRule ownerRule) {
        // A HashMap, so the sorted getter order is not kept in the result.
        Map<String, Object> fields = new HashMap<>();
        Class<?> entityType = entity.getEntityType();
        try {
            for (Map.Entry<String, Method> getter : getGetters(entityType).entrySet()) {
                String fieldName = getter.getKey();
                // The owner rule is matched by plain field name and takes precedence over every
                // other rule.
                FieldMappingRule rule = ownerRule != null && fieldName.equals(ownerRule.getFieldName())
                        ? ownerRule : findRule(rules, join(rulePath, fieldName));
                if (rule != null) {
                    mapRuleField(fields, rule, entity, getter.getValue(), fieldName, entityPath);
                } else {
                    mapField(fields, entity, getter.getValue(), fieldName, entityPath, rulePath, rules);
                }
            }
            // Fields without a getter are filled only by their rule.
            AdditionalMappedField additionalFields = entityType.getAnnotation(AdditionalMappedField.class);
            // Without the annotation there is nothing more to map.
            for (String fieldName : additionalFields == null ? new String[0] : additionalFields.fieldNames()) {
                FieldMappingRule rule = findRule(rules, join(rulePath, fieldName));
                if (rule != null) {
                    // No getter exists for such a field, so the rule receives null in its place.
                    mapRuleField(fields, rule, entity, null, fieldName, entityPath);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflective failures surface unchecked, naming the entity type.
            throw new RuntimeException("Error mapping entity " + entityType.getName(), e);
        }
        return fields;
    }

    private void mapRuleField(Map<String, Object> fields, FieldMappingRule rule, RawEntity<?> entity, Method getter,
                              String fieldName, String entityPath) throws ReflectiveOperationException {
        // A blank mapped name keeps the field's own name.
        String mappedFieldName = StringUtils.isBlank(rule.getMappedFieldName()) ? fieldName : rule.getMappedFieldName();
        String mappedPath = join(entityPath, mappedFieldName);
        // Rejection is tested on the field's own path, inclusion on the mapped one. Example: a
        // rule for "folder" mapped to "folderName" is skipped if "folder" is rejected or if the
        // filter lacks "folderName".
        if (isRejected(join(entityPath, fieldName)) || !isIncluded(mappedPath)) {
            return;
        }
        // The rule's mapper sees the same filter and rejection, starting at the mapped path, but
        // none of this mapper's rules.
        EntityMapper fieldMapper = new EntityMapper(mappedPath, null, fieldFilter, fieldRejection);
        // A null result leaves the field out.
        put(fields, mappedFieldName, rule.getFieldValueFromEntity(fieldMapper, entity, getter));
    }

    private void mapField(Map<String, Object> fields, RawEntity<?> entity, Method getter, String fieldName,
                          String entityPath, String rulePath, List<FieldMappingRule> rules) throws ReflectiveOperationException {
        String fieldPath = join(entityPath, fieldName);
        // A rejected relation is dropped whole, its Id key and nested map included.
        if (isRejected(fieldPath)) {
            return;
        }
        Class<?> type = getter.getReturnType();
        if (type.isArray() && RawEntity.class.isAssignableFrom(type.getComponentType())) {
            if (isIncluded(fieldPath)) {
                // Built from this getter, so each item leaves out the field pointing back to this
                // entity.
                FieldMappingRule ownerRule = new CircularReferenceFieldMappingRule(getter);
                List<Map<String, Object>> relatedEntities = new ArrayList<>();
                for (RawEntity<?> relatedEntity : (RawEntity<?>[]) getter.invoke(entity)) {
                    // Items get an empty rule list and rule path, so no rule given to this mapper
                    // reaches inside entity arrays; only the owner rule applies there.
                    relatedEntities.add(mapEntity(relatedEntity, fieldPath, "", Collections.emptyList(), ownerRule));
                }
                // Put directly rather than through put, so an empty relation still gives an empty
                // list.
                fields.put(fieldName, relatedEntities);
            }
        } else if (RawEntity.class.isAssignableFrom(type)) {
            RawEntity<?> relatedEntity = (RawEntity<?>) getter.invoke(entity);
            // Example: getFolder gives "folderId" when the path "folderId" is included; a null
            // folder gives no key at all.
            if (relatedEntity != null && isIncluded(fieldPath + ID_SUFFIX)) {
                fields.put(fieldName + ID_SUFFIX, relatedEntity.getEntityType().getMethod("getID").invoke(relatedEntity));
            }
            // The nested map needs the filter to name this field or one below it; an unfiltered
            // mapper never nests single entities.
            if (relatedEntity != null && isRequested(fieldPath)) {
                // Rules travel down with the rule path extended by this field, so dotted rule
                // names reach the nested entity.
                fields.put(fieldName, mapEntity(relatedEntity, fieldPath, join(rulePath, fieldName), rules,
                        new CircularReferenceFieldMappingRule(getter)));
            }
        } else if (isIncluded(fieldPath)) {
            Object value = getter.invoke(entity);
            // Dates become text in the default format; a null value leaves the field out.
            put(fields, fieldName, value instanceof Date ? DateUtils.toDefaultFormat((Date) value) : value);
        }
    }

    /**
     * Getters by field name, sorted, leaving out the entity plumbing of {@link RawEntity} and
     * internal fields.
     */
    private static Map<String, Method> getGetters(Class<?> entityType) {
        // Sorted by field name; two getters with the same inferred name leave only one entry.
        Map<String, Method> getters = new TreeMap<>();
        for (Method method : entityType.getMethods()) {
            if (EntityReflectionHelper.isGetter(method) && method.getParameterTypes().length == 0
                    && !Modifier.isStatic(method.getModifiers()) && !method.getDeclaringClass().equals(RawEntity.class)
                    && !method.isAnnotationPresent(InternalField.class)) {
                getters.put(EntityReflectionHelper.inferFieldName(method), method);
            }
        }
        return getters;
    }

    /**
     * The first rule naming the field, by its name or by its dotted path from the entity the rules
     * were given for.
     */
    private static FieldMappingRule findRule(List<FieldMappingRule> rules, String rulePath) {
        for (FieldMappingRule rule : rules) {
            String ruleFieldName = rule.getFieldName();
            // The dot is required, so a rule "group" matches "status.group" but not "subgroup".
            if (rulePath.equals(ruleFieldName) || rulePath.endsWith("." + ruleFieldName)) {
                return rule;
            }
        }
        return null;
    }

    private boolean isRejected(String fieldPath) {
        // A null rejection rejects nothing.
        return fieldRejection != null && fieldRejection.matchField(fieldPath);
    }

    private boolean isIncluded(String fieldPath) {
        // Rejection wins over the filter; with no filter every path that isn't rejected is
        // included.
        return !isRejected(fieldPath) && (fieldFilter == null || fieldFilter.contains(fieldPath));
    }

    /**
     * Named by the filter itself, not only reached through a parent.
     */
    private boolean isRequested(String fieldPath) {
        // With no filter nothing is requested.
        return fieldFilter != null && (fieldFilter.matchField(fieldPath) || fieldFilter.hasNestedFields(fieldPath));
    }

    private static void put(Map<String, Object> fields, String fieldName, Object value) {
        // Callers that go through here never store a null value.
        if (value != null) {
            fields.put(fieldName, value);
        }
    }

    private static String join(String path, String fieldName) {
        // Example: join("", "status") gives "status"; join("status", "group") gives
        // "status.group".
        return path.isEmpty() ? fieldName : path + "." + fieldName;
    }
}

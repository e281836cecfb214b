/*
 * Walks a DTO's public fields by reflection, runs the checks that each field's annotations name,
 * and collects every failure into one ValidationResult. The public validate starts the walk with
 * no parent. The private validate does the required check, and validateValue runs each
 * annotation's check in turn. It recurses into ValidateDependency values, passing the current DTO
 * as their parent. Project-scoped checks get their key through getProjectKey and readField, then
 * query CommonServices, Active Objects, VersionManager, FolderRules or the BDD and test-data
 * validators. No state is kept between calls.
 */
package com.briledex.testmanager.service.validation;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.DataSetDAO;
import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.Parameters;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.rules.FolderRules;
import com.briledex.testmanager.service.JsonModel;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.service.validation.fieldvalidator.TestDataFieldValidator;
import com.zaldaria.tm4j.automation.exception.AutomationException;
import com.zaldaria.tm4j.automation.transformer.FeatureFileContentBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks a public-API DTO against the validation annotations on its public fields and returns every
 * problem found; nothing stops at the first one.
 *
 * <p>
 * A required field must not be null or blank. The other checks skip null values. A projectField
 * names the field holding the project key; "@inherit:" before the name reads it from the enclosing
 * DTO. When that project does not resolve, the checks that need it are skipped, the project check
 * reporting it. {@link ValidateDependency} validates the nested DTO, or each DTO of a list, with
 * the current one as its enclosing DTO. Custom fields are looked up in the project of the DTO's
 * projectKey field.
 * </p>
 */
@Component
public class DTOValidator {

    private static final String INHERIT_PREFIX = "@inherit:";
    /**
     * Custom fields and parameters always read this field on the DTO itself; they ignore any
     * projectField.
     */
    private static final String PROJECT_KEY_FIELD = "projectKey";

    /**
     * These are the sources the checks query: Active Objects for keys, test runs and custom
     * fields, CommonServices for projects, users, issues, options and components, and the DAO for
     * data sets.
     */
    private final ActiveObjects activeObjects;
    private final CommonServices commonServices;
    private final FolderRules folderRules;
    private final VersionManager versionManager;
    private final DataSetDAO dataSetDAO;

    @Autowired
    public DTOValidator(@ComponentImport ActiveObjects activeObjects, CommonServices commonServices, FolderRules folderRules,
                        @ComponentImport VersionManager versionManager, DataSetDAO dataSetDAO) {
        this.activeObjects = activeObjects;
        this.commonServices = commonServices;
        this.folderRules = folderRules;
        this.versionManager = versionManager;
        this.dataSetDAO = dataSetDAO;
    }

    /**
     * Each call gets a fresh result. A failed check adds a message and never throws, so an empty
     * result means every check passed.
     */
    public ValidationResult validate(Object dto) {
        ValidationResult validationResult = new ValidationResult();
        validate(dto, null, validationResult);
        return validationResult;
    }

    /**
     * getFields() returns only public fields, inherited ones included, so private fields are never
     * checked.
     */
    private void validate(Object dto, Object parent, ValidationResult validationResult) {
        for (Field field : dto.getClass().getFields()) {
            Object value = readField(dto, field.getName());
            // Blankness is judged on toString(). A value of "  " fails a required field, but an
            // empty list prints as "[]" and passes. Without Required, the same "  " is not null
            // and goes on to the other checks.
            if (field.isAnnotationPresent(Required.class) && (value == null || value.toString().trim().isEmpty())) {
                validationResult.addRequiredFieldErrorMessage(field.getName());
            } else if (value != null) {
                validateValue(field, value, dto, parent, validationResult);
            }
        }
    }

    /**
     * The checks are independent, so one field with several annotations can add several messages.
     * Most checks cast the value to String, so those annotations need String fields or the cast
     * throws.
     */
    private void validateValue(Field field, Object value, Object dto, Object parent, ValidationResult validationResult) {
        String fieldName = field.getName();

        // An unknown project is reported once, here. The scoped checks below skip silently when
        // projectId is null, so one bad key does not give a message for each dependent field.
        if (field.isAnnotationPresent(ProjectExists.class) && commonServices.getProjectId((String) value) == null) {
            validationResult.addInexistentProjectMessage(fieldName, (String) value);
        }
        KeyExists keyExists = field.getAnnotation(KeyExists.class);
        if (keyExists != null) {
            validateKey(keyExists, fieldName, (String) value, dto, parent, validationResult);
        }
        FolderExists folderExists = field.getAnnotation(FolderExists.class);
        if (folderExists != null) {
            String projectKey = getProjectKey(folderExists.projectField(), dto, parent);
            Integer projectId = commonServices.getProjectId(projectKey);
            if (projectId != null && folderRules.findFolder((String) value, projectId, folderExists.folderType()) == null) {
                validationResult.addInexistentValueMessage(fieldName, (String) value, projectKey);
            }
        }
        OptionValueExists optionValueExists = field.getAnnotation(OptionValueExists.class);
        if (optionValueExists != null) {
            String projectKey = getProjectKey(optionValueExists.projectField(), dto, parent);
            // Unlike the other scoped checks, the option lookup takes the project key itself. It
            // runs even when that project does not resolve.
            if (commonServices.getOptionValue(optionValueExists.group(), (String) value, projectKey) == null) {
                validationResult.addInexistentValueMessage(fieldName, (String) value, projectKey);
            }
        }
        ComponentExists componentExists = field.getAnnotation(ComponentExists.class);
        if (componentExists != null) {
            String projectKey = getProjectKey(componentExists.projectField(), dto, parent);
            Integer projectId = commonServices.getProjectId(projectKey);
            if (projectId != null && commonServices.getComponent(projectId, (String) value) == null) {
                validationResult.addInexistentValueMessage(fieldName, (String) value, projectKey);
            }
        }
        VersionExists versionExists = field.getAnnotation(VersionExists.class);
        if (versionExists != null) {
            String projectKey = getProjectKey(versionExists.projectField(), dto, parent);
            Integer projectId = commonServices.getProjectId(projectKey);
            if (projectId != null && versionManager.getVersion(projectId.longValue(), (String) value) == null) {
                validationResult.addInexistentValueMessage(fieldName, (String) value, projectKey);
            }
        }
        if (field.isAnnotationPresent(UserExists.class) && commonServices.getUser((String) value) == null) {
            validationResult.addInexistentUserMessage(fieldName, (String) value);
        }
        if (field.isAnnotationPresent(IssueExists.class)) {
            // asList lets the field hold one key or a list, and each missing key is reported on
            // its own. For example, ["A-1", "B-2"] with only B-2 unknown gives one message, for
            // B-2.
            for (Object issueKey : asList(value)) {
                if (commonServices.getIssueId((String) issueKey) == null) {
                    validationResult.addInexistentValueMessage(fieldName, (String) issueKey, null);
                }
            }
        }
        if (field.isAnnotationPresent(TestRunExists.class)) {
            for (Object testRunKey : asList(value)) {
                // Counts test runs whose KEY matches, across all projects.
                if (activeObjects.count(TestRunEntity.class, Query.select().where("KEY = ?", testRunKey)) == 0) {
                    validationResult.addInexistentValueMessage(fieldName, (String) testRunKey, null);
                }
            }
        }
        EnumValueExists enumValueExists = field.getAnnotation(EnumValueExists.class);
        if (enumValueExists != null) {
            List<String> constantNames = new ArrayList<>();
            // The names are compared exactly, so "open" fails against a constant OPEN. The message
            // lists every valid name.
            for (Enum<?> constant : enumValueExists.type().getEnumConstants()) {
                constantNames.add(constant.name());
            }
            if (!constantNames.contains(value)) {
                validationResult.addInexistentEnumValueMessage(constantNames, fieldName, (String) value);
            }
        }
        if (field.isAnnotationPresent(ValidBDDScript.class)) {
            validateBDDScript((String) value, dto, parent, validationResult);
        }
        CustomField customField = field.getAnnotation(CustomField.class);
        if (customField != null) {
            // The cast is unchecked: the value must be a Map from custom field name to value.
            validateCustomFields(customField.category(), (Map<String, Object>) value, dto, validationResult);
        }
        if (field.isAnnotationPresent(Parameters.class)) {
            validateParameters(fieldName, dto, validationResult);
        }
        if (field.isAnnotationPresent(ValidateDependency.class)) {
            // isList chooses between iterating a List and wrapping a single value. Each nested DTO
            // is checked with this DTO as its parent, so its "@inherit:" fields read from this DTO
            // only, never from higher levels.
            for (Object dependency : field.getAnnotation(ValidateDependency.class).isList() ? (List<?>) value : Collections.singletonList(value)) {
                validate(dependency, dto, validationResult);
            }
        }
    }

    private void validateKey(KeyExists keyExists, String fieldName, String key, Object dto, Object parent,
                             ValidationResult validationResult) {
        // An empty projectField makes the key lookup global and the message carries no project.
        // Otherwise the lookup is limited to the project.
        if (keyExists.projectField().isEmpty()) {
            if (activeObjects.count((Class) keyExists.entityType(), Query.select().where("KEY = ?", key)) == 0) {
                validationResult.addInexistentKeyMessage(fieldName, key);
            }
            return;
        }
        String projectKey = getProjectKey(keyExists.projectField(), dto, parent);
        Integer projectId = commonServices.getProjectId(projectKey);
        // Skipped when the project does not resolve; the project check reports that case.
        if (projectId != null && activeObjects.count((Class) keyExists.entityType(),
                Query.select().where("KEY = ? AND PROJECT_ID = ?", key, projectId)) == 0) {
            validationResult.addInexistentKeyMessage(fieldName, key, projectKey);
        }
    }

    /**
     * Only a BDD script's text is checked, against the enclosing DTO's name. The key is not known
     * before the test case exists.
     */
    private void validateBDDScript(String text, Object dto, Object parent, ValidationResult validationResult) {
        // Only a DTO whose own public "type" field equals BDD is checked. A missing type field
        // reads as null, so the check returns early.
        if (!TestScriptEntity.Type.BDD.name().equals(readField(dto, "type"))) {
            return;
        }
        try {
            // Any AutomationException from parsing gives one generic message, whatever the cause.
            new FeatureFileContentBuilder().build((String) readField(parent, "name"), null, text);
        } catch (AutomationException e) {
            validationResult.addInvalidBDDScriptText();
        }
    }

    private void validateCustomFields(CustomFieldEntity.CustomFieldCategory category, Map<String, Object> customFields,
                                      Object dto, ValidationResult validationResult) {
        // The project comes from the DTO's projectKey field, not from a projectField. When it does
        // not resolve, every custom field is skipped without a message.
        Integer projectId = commonServices.getProjectId((String) readField(dto, PROJECT_KEY_FIELD));
        if (projectId == null) {
            return;
        }
        for (Map.Entry<String, Object> customFieldEntry : customFields.entrySet()) {
            // Each name is looked up within the category and project. An unknown name is reported;
            // a known one has its value checked against the field's definition.
            CustomFieldEntity customFieldEntity = CustomFieldUtil.loadCustomField(customFieldEntry.getKey(), category,
                    projectId.longValue(), activeObjects);
            if (customFieldEntity == null) {
                validationResult.addInexistentCustomFieldMessage(customFieldEntry.getKey());
            } else {
                CustomFieldUtil.validateCustomFieldValue(validationResult, customFieldEntry.getKey(), customFieldEntry.getValue(),
                        customFieldEntity, activeObjects);
            }
        }
    }

    /**
     * The parameters get the checks of the JSON API: variable types and data sets, entries naming
     * only variables, and steps of the DTO's test script using only variables.
     */
    private void validateParameters(String fieldName, Object dto, ValidationResult validationResult) {
        // Jackson turns the whole DTO into a map, so the JSON-API validator can read it. fieldName
        // tells that validator which entry holds the parameters. projectId may be null and is
        // passed on as it is.
        JsonModel model = new JsonModel(new ObjectMapper().convertValue(dto, Map.class));
        Integer projectId = commonServices.getProjectId((String) readField(dto, PROJECT_KEY_FIELD));
        // The validator returns one result, so it is wrapped in a one-element list to merge it
        // through addAll.
        validationResult.addAll(Collections.singletonList(new TestDataFieldValidator(dataSetDAO, fieldName, projectId).validate(model)));
    }

    private String getProjectKey(String projectField, Object dto, Object parent) {
        if (projectField.isEmpty()) {
            return null;
        }
        // For example, "@inherit:projectKey" strips the nine-character prefix and reads projectKey
        // from the parent. A null parent gives a null key.
        return projectField.startsWith(INHERIT_PREFIX)
                ? (String) readField(parent, projectField.substring(INHERIT_PREFIX.length()))
                : (String) readField(dto, projectField);
    }

    private static List<?> asList(Object value) {
        // A List is used as it is; any other value becomes a one-element list.
        return value instanceof List ? (List<?>) value : Collections.singletonList(value);
    }

    /**
     * A public field's value; null for a null object or a missing field.
     */
    private static Object readField(Object object, String fieldName) {
        if (object == null) {
            return null;
        }
        try {
            // getField finds only public fields, so a private field also reads as null. An access
            // failure becomes an unchecked exception and stops the whole validation.
            return object.getClass().getField(fieldName).get(object);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot read field " + fieldName + " of " + object.getClass().getName(), e);
        }
    }
}

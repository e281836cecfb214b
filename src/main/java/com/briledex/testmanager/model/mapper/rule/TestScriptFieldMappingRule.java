/*
 * Converts a test case's script between its entity form and a one-entry map keyed by the script
 * type: plainTextScript, stepByStepScript or bddScript. On read, the script is fetched through the
 * reflected getter and its fields are mapped, with full step detail when fullSteps is set. On
 * write, the single key chooses the target entity type. A stored script of a different type is
 * deleted first, and for step-by-step scripts its steps and their relations are deleted too. A
 * stored script of the same type passes its id into the field map before DTOMapper maps it.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.DeleteStepRelationsListener;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.RawEntity;

public class TestScriptFieldMappingRule implements FieldMappingRule {

    /**
     * Set to false by the no-argument constructor, which also leaves fullStepsBuilder null. The
     * builder is only read when fullSteps is true.
     */
    private final boolean fullSteps;
    private FullStepsBuilder fullStepsBuilder;

    public TestScriptFieldMappingRule() {
        this.fullSteps = false;
    }

    public TestScriptFieldMappingRule(boolean fullSteps, FullStepsBuilder fullStepsBuilder) {
        this.fullSteps = fullSteps;
        this.fullStepsBuilder = fullStepsBuilder;
    }

    @Override
    public String getFieldName() {
        return "testScript";
    }

    @Override
    public String getMappedFieldName() {
        return getFieldName();
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, final Method fieldGetterMethod) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A test case without a script maps to null rather than to an empty map.
        TestScriptEntity testScriptEntity = ((TestScriptEntity) fieldGetterMethod.invoke(entity));

        if(testScriptEntity == null){
            return null;
        }

        Map<String, Object> fields;

        // In full-steps mode, a StepsFieldMappingRule built from fullStepsBuilder is passed along,
        // so the steps are expanded by that rule instead of the default mapping.
        if(fullSteps) {
            FieldMappingRule stepsRule = new StepsFieldMappingRule(fullStepsBuilder);
            fields = entityMapper.mapFields(testScriptEntity, stepsRule);
        }else {
            fields = entityMapper.mapFields(testScriptEntity);
        }

        // Wraps the fields under the type name, for example {"stepByStepScript": {...fields}}.
        // This is the shape that getEntityFromFieldValue expects to read back.
        return new HashMap<String, Object>() {{
            put(getTestScriptTypeDisplayName(testScriptEntity), fields);
        }};
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The value must be a map whose first key names the script type; only that key is checked.
        // An empty map makes the array index throw ArrayIndexOutOfBoundsException, and an unknown
        // key falls through to IllegalArgumentException.
        Map<String, Object> fields = (Map<String, Object>) value;
        String scriptTypeField = (String) fields.keySet().toArray()[0];

        if(isPlainTextScript(scriptTypeField)){
            // The entity is assumed to be a TestCaseEntity. Its current script, which may be null,
            // decides what gets deleted or reused.
            return getPlainTextScriptEntity(dtoMapper, (Map<String, Object>) fields.get("plainTextScript"), ((TestCaseEntity)entity).getTestScript());
        } else if (isStepByStepScript(scriptTypeField)) {
            return getStepByStepScriptEntity(dtoMapper, (Map<String, Object>) fields.get("stepByStepScript"), ((TestCaseEntity) entity).getTestScript());
        }else if (isBDDScript(scriptTypeField)){
            return getBDDScriptEntity(dtoMapper, (Map<String, Object>) fields.get("bddScript"), ((TestCaseEntity) entity).getTestScript());
        }else {
            throw new IllegalArgumentException("The test script type "+scriptTypeField+" is not supported");
        }
    }

    /**
     * An old step-by-step script is removed together with its steps, and an old plain-text script
     * is removed directly. An existing BDD script puts its id into the caller's fields map, so the
     * mapping addresses that record. With no current script, nothing is deleted and no id is
     * added.
     */
    private Object getBDDScriptEntity(DTOMapper dtoMapper, Map<String, Object> fields, TestScriptEntity testScript) {
        if(hasStepByStepScript(testScript)){
            deleteStepByStepScript(dtoMapper.getActiveObjects(), (StepByStepScriptEntity) testScript);
        }else if(hasPlainTextScript(testScript)){
            dtoMapper.getActiveObjects().delete(testScript);
        }else if (hasBDDScript(testScript)){
            fields.put("id", testScript.getID());
        }

        return dtoMapper.mapFields(BDDScriptEntity.class, fields);
    }

    /**
     * An existing step-by-step script keeps its id and its steps here. A plain-text or BDD script
     * is deleted as a single entity, because only step-by-step scripts own StepEntity rows.
     */
    private Object getStepByStepScriptEntity(DTOMapper dtoMapper, Map<String, Object> fields, TestScriptEntity testScriptEntity) throws InvocationTargetException, IllegalAccessException {
        if(hasStepByStepScript(testScriptEntity)){
            fields.put("id", testScriptEntity.getID());
        }else if(hasPlainTextScript(testScriptEntity)){
            dtoMapper.getActiveObjects().delete(testScriptEntity);
        }else if(hasBDDScript(testScriptEntity)){
            dtoMapper.getActiveObjects().delete(testScriptEntity);
        }

        return dtoMapper.mapFields(StepByStepScriptEntity.class, fields);
    }

    /**
     * Mirrors getBDDScriptEntity: a different script type is removed, with its steps when it is
     * step-by-step, while an existing plain-text script contributes its id to the fields map.
     */
    private Object getPlainTextScriptEntity(DTOMapper dtoMapper, Map<String, Object> fields, TestScriptEntity testScriptEntity) throws InvocationTargetException, IllegalAccessException {
        if(hasStepByStepScript(testScriptEntity)){
            deleteStepByStepScript(dtoMapper.getActiveObjects(), (StepByStepScriptEntity) testScriptEntity);
        }else if(hasBDDScript(testScriptEntity)){
            dtoMapper.getActiveObjects().delete(testScriptEntity);
        }else if(hasPlainTextScript(testScriptEntity)){
            fields.put("id", testScriptEntity.getID());
        }

        return dtoMapper.mapFields(PlainTextScriptEntity.class, fields);
    }

    private boolean hasPlainTextScript(TestScriptEntity testScriptEntity) {
        return testScriptEntity instanceof PlainTextScriptEntity;
    }

    private boolean hasStepByStepScript(TestScriptEntity testScriptEntity) {
        return testScriptEntity instanceof StepByStepScriptEntity;
    }

    private boolean hasBDDScript(TestScriptEntity testScriptEntity) {return testScriptEntity instanceof BDDScriptEntity; }

    private boolean isBDDScript(String scriptTypeField) {
        return scriptTypeField.equals("bddScript");
    }

    private boolean isPlainTextScript(String scriptTypeField) {
        return scriptTypeField.equals("plainTextScript");
    }

    private boolean isStepByStepScript(String scriptTypeField) {
        return scriptTypeField.equals("stepByStepScript");
    }

    /**
     * Order matters. Each step's relations are removed before the step itself, and all steps are
     * removed before the script that holds them.
     */
    private void deleteStepByStepScript(ActiveObjects ao, StepByStepScriptEntity scriptEntity) {
        for (StepEntity stepEntity : scriptEntity.getSteps()) {
            deleteStepDependencies(ao, stepEntity);
            ao.delete(stepEntity);
        }
        ao.delete(scriptEntity);
    }

    /**
     * Package-private, delegating to DeleteStepRelationsListener with the step's ID, so step
     * relations are cleaned up the same way as on a regular step deletion.
     */
    void deleteStepDependencies(ActiveObjects ao, StepEntity stepEntity) {
        new DeleteStepRelationsListener().onDelete(stepEntity.getID(), ao);
    }

    /**
     * These names must match the keys tested by isPlainTextScript, isStepByStepScript and
     * isBDDScript, so that a read map can be written back. Any other subtype throws
     * IllegalArgumentException.
     */
    private String getTestScriptTypeDisplayName(TestScriptEntity testScriptEntity) {
        if(testScriptEntity instanceof PlainTextScriptEntity){
            return "plainTextScript";
        }
        if(testScriptEntity instanceof StepByStepScriptEntity){
            return "stepByStepScript";
        }
        if(testScriptEntity instanceof BDDScriptEntity){
            return "bddScript";
        }
        throw new IllegalArgumentException("The test script type "+testScriptEntity.getClass().getName()+" is not supported");
    }
}

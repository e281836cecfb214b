/*
 * Represents one executable step as plain fields copied from a step entity, a plain-text script or
 * a BDD script, keeping the source entity alongside. The one-argument constructor copies the
 * texts. The other constructors then rewrite description, expected result and test data through
 * StepVarReplacement, using a test data set or parameter values, and may resolve the step's own
 * parameters the same way. Callers set the index and step group afterwards, and toHash exports the
 * fields, including custom field values, as a map of plain values.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.utils.StepVarReplacement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.RawEntity;

import org.apache.commons.collections.map.HashedMap;

public class StepDecorator {

    /**
     * The entity the step was built from, kept unchanged; because of the constructor's cast, any
     * argument must be an Entity or a ClassCastException is thrown.
     */
    private final Entity source;
    private String description;
    private int index;
    /**
     * Set only for the three entity kinds the constructor recognises; for any other kind type, id
     * and description stay null, and toHash requires type to be set.
     */
    private TestScriptResultEntity.SourceType type;
    private Integer id;
    private String expectedResult;
    private String testData;
    /**
     * Null until setStepsGroup is called; toHash adds parameterSetId only when it is set.
     */
    private TestDataEntity stepGroup;
    private CustomFieldValueEntity[] customFieldValues;
    private AttachmentEntity[] attachments;
    private TestCaseEntity calledTestCase;
    /**
     * Stays empty unless a constructor taking test data or ParameterDecorator values fills it from
     * the step's own parameter entities.
     */
    private List<StepParameterDecorator> parameters = new ArrayList<>();

    public StepDecorator(RawEntity stepOrTextScript) {
        this.source = (Entity) stepOrTextScript;
        // Only a StepEntity carries expected result, test data, called test case, custom fields
        // and attachments; the two script kinds set only type, id and description.
        if (stepOrTextScript instanceof StepEntity) {
            StepEntity step = (StepEntity) stepOrTextScript;
            fillWithStepEntity(step);
        } else if (stepOrTextScript instanceof PlainTextScriptEntity) {
            PlainTextScriptEntity plain = (PlainTextScriptEntity) stepOrTextScript;
            fillWithPlainText(plain);
        } else if (stepOrTextScript instanceof BDDScriptEntity) {
            BDDScriptEntity bddScript = (BDDScriptEntity) stepOrTextScript;
            fillWithBDDScript(bddScript);
        }
    }

    public StepDecorator(StepEntity step, TestDataEntity testData) {
        // The base fields are filled first so that the replacement below rewrites the copied
        // texts. Each of the step's own parameters is resolved against the same data set, and a
        // step with no parameter array keeps the empty list.
        this(step);
        replaceVarsByTestData(testData);
        if (step.getStepParameters() != null) {
            this.parameters = Arrays.stream(step.getStepParameters())
                    .map(sp -> new StepParameterDecorator(sp, testData))
                    .collect(Collectors.toList());
        }
    }

    public StepDecorator(StepEntity step, List<TestCaseParameterEntity> parameters,
                         StepParameterDecorator... stepParameters) {
        // Rewrites the texts from parameter entities and the given step parameters but leaves the
        // parameters list empty.
        this(step);
        replaceVarsByParameters(parameters, stepParameters);
    }

    public StepDecorator(StepEntity step, List<ParameterDecorator> parameters) {
        this(step);
        // Texts and the step's own parameters are resolved against the same ParameterDecorator
        // values, so a caller's overrides reach both.
        replaceVarsByParameters(parameters);
        if (step.getStepParameters() != null) {
            this.parameters = Arrays.stream(step.getStepParameters())
                    .map(sp -> new StepParameterDecorator(sp, parameters))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The index stays 0 until a caller sets it.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    private void fillWithPlainText(PlainTextScriptEntity plainTextScript) {
        PlainTextScriptEntity plainText = plainTextScript;
        this.type = TestScriptResultEntity.SourceType.PLAIN_TEXT;
        this.id = plainText.getID();
        this.description = plainText.getText();
    }

    private void fillWithBDDScript(BDDScriptEntity bddScript) {
        this.type = TestScriptResultEntity.SourceType.BDD;
        this.id = bddScript.getID();
        this.description = bddScript.getText();
    }

    private void fillWithStepEntity(StepEntity step) {
        this.type = TestScriptResultEntity.SourceType.STEP_BY_STEP;
        this.id = step.getID();
        this.description = step.getDescription();
        this.expectedResult = step.getExpectedResult();
        this.testData = step.getTestData();
        this.calledTestCase = step.getTestCase();
        this.customFieldValues = step.getCustomFieldValues();
        this.attachments = step.getAttachments();
    }

    private Map<String, Object> getCustomFieldValue(CustomFieldValueEntity customFieldValueEntity) {
        // The 'Z' in the pattern is a literal, so dates are formatted in the JVM default time zone
        // and then marked with Z.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        CustomFieldEntity customFieldEntity = customFieldValueEntity.getCustomField();
        // getOptions() must return an array, possibly empty, since Arrays.stream throws
        // NullPointerException on null.
        CustomFieldOptionEntity[] customFieldOptionEntities = customFieldEntity.getOptions();

        // The result nests maps: the value's own fields, then a customField map with type, name
        // and index, and inside that an options list of id and name maps.
        Map<String, Object> customFieldValue = new HashMap<>();
        customFieldValue.put("id", customFieldValueEntity.getID());
        customFieldValue.put("customFieldId", customFieldEntity.getID());
        customFieldValue.put("stringValue", customFieldValueEntity.getStringValue());
        customFieldValue.put("intValue", customFieldValueEntity.getIntValue());
        customFieldValue.put("booleanValue", customFieldValueEntity.getBooleanValue());
        // A missing date is stored as null rather than formatted.
        customFieldValue.put("dateValue", customFieldValueEntity.getDateValue() != null
                ? dateFormat.format(customFieldValueEntity.getDateValue())
                : null);
        customFieldValue.put("decimalValue", customFieldValueEntity.getDecimalValue());

        Map<String, Object> customField = new HashMap<>();
        customField.put("type", customFieldEntity.getType());
        customField.put("name", customFieldEntity.getName());
        customField.put("index", customFieldEntity.getIndex());
        List<Map<String, Object>> customFieldOptions = new ArrayList<>();
        Arrays.stream(customFieldOptionEntities).forEach(customFieldOptionEntity -> {
            Map<String, Object> customFieldOption = new HashMap<>();
            customFieldOption.put("id", customFieldOptionEntity.getID());
            customFieldOption.put("name", customFieldOptionEntity.getName());
            customFieldOptions.add(customFieldOption);
        });

        customField.put("options", customFieldOptions);
        customFieldValue.put("customField", customField);
        return customFieldValue;
    }

    public CustomFieldValueEntity[] getCustomFieldValues() {
        // Null is replaced by an empty array so callers can loop without a null check; the same
        // holds for attachments below.
        if (customFieldValues == null) {
            return new CustomFieldValueEntity[0];
        }

        return customFieldValues;
    }

    public AttachmentEntity[] getAttachments() {
        if (attachments == null) {
            return new AttachmentEntity[0];
        }

        return attachments;
    }

    private List<Map<String, Object>> getCustomFieldValuesAsHash() {
        // Without custom field values the result is an empty list, never null.
        if (customFieldValues == null)
            return new ArrayList<>();

        return Arrays.stream(customFieldValues)
                .map(customFieldValue -> getCustomFieldValue(customFieldValue))
                .collect(Collectors.toList());
    }

    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public Integer getId() {
        return id;
    }

    public TestScriptResultEntity.SourceType getType() {
        return type;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public String getTestData() {
        return testData;
    }

    public Map<String, Object> toHash() {
        // Built as an anonymous HashedMap subclass whose initialiser fills it; the parameters
        // list, the source and the called test case are not exported.
        return new HashedMap() {{
            put("id", getId());
            put("index", getIndex());
            put("description", getDescription());
            put("expectedResult", getExpectedResult());
            put("testData", getTestData());
            put("type", getType().toString());
            if (stepGroup != null)
                put("parameterSetId", stepGroup.getID());
            // getCustomFieldValuesAsHash never returns null, so customFieldValues is always
            // present, as an empty list when the step has none.
            if (getCustomFieldValuesAsHash() != null)
                put("customFieldValues", getCustomFieldValuesAsHash());
        }};
    }

    public TestDataEntity getStepGroup() {
        return stepGroup;
    }

    public void setStepsGroup(TestDataEntity testData) {
        this.stepGroup = testData;
    }

    public void replaceVarsByTestData(TestDataEntity testData) {
        // All three texts are overwritten, so a later replacement call works on text that was
        // already replaced.
        description = StepVarReplacement.replaceVarsByTestData(description, testData);
        expectedResult = StepVarReplacement.replaceVarsByTestData(expectedResult, testData);
        this.testData = StepVarReplacement.replaceVarsByTestData(this.testData, testData);
    }

    public void replaceVarsByParameters(List<TestCaseParameterEntity> parameters,
                                        StepParameterDecorator... stepParameters) {
        // This overload resolves against parameter entities and explicit step parameters; the next
        // one resolves against ParameterDecorator values, which carry overridden values.
        description = StepVarReplacement.replaceVarsByParameters(description, parameters, stepParameters);
        expectedResult = StepVarReplacement.replaceVarsByParameters(expectedResult, parameters, stepParameters);
        testData = StepVarReplacement.replaceVarsByParameters(testData, parameters, stepParameters);
    }

    public void replaceVarsByParameters(List<ParameterDecorator> parameters) {
        description = StepVarReplacement.replaceVarsByParameters(description, parameters);
        expectedResult = StepVarReplacement.replaceVarsByParameters(expectedResult, parameters);
        testData = StepVarReplacement.replaceVarsByParameters(testData, parameters);
    }

    public TestCaseEntity getCalledTestCase() {
        return calledTestCase;
    }

    public List<StepParameterDecorator> getParameters() {
        return parameters;
    }

    public Entity getSource() {
        return source;
    }
}

/*
 * Resolves the value a step passes for one test case parameter, once, in the constructor.
 * Variables in the stored value are filled by StepVarReplacement.replaceContentVarsByValues, using
 * a lookup function that maps a variable name to its value from either a test data set or a list
 * of parameter values. The result is then stripped of HTML and trimmed.
 */
package com.briledex.testmanager.model.steps.builder.decorator;

import com.briledex.testmanager.model.activeobjects.StepParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.service.utils.StepVarReplacement;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jsoup.Jsoup;

public class StepParameterDecorator {

    /**
     * Written as a regular expression escape: replaceAll matches the single character U+00A0
     * through it, not the six characters of the string.
     */
    public static final String NON_BREAKING_SPACE = "\\u00A0";

    private String value;
    private StepParameterEntity stepParameter;

    public StepParameterDecorator(StepParameterEntity stepParameter,
                                  List<ParameterDecorator> parametersToResolveVars) {
        this.stepParameter = stepParameter;
        this.value = replaceVarsByParameters(stepParameter, parametersToResolveVars);
    }

    public StepParameterDecorator(StepParameterEntity stepParameter, TestDataEntity testDataToResolveVars) {
        this.stepParameter = stepParameter;
        this.value = replaceVarsByTestData(stepParameter, testDataToResolveVars);
    }

    public TestCaseParameterEntity getTestCaseParameter() {
        return stepParameter.getTestCaseParameter();
    }

    public String getValue() {
        return value;
    }

    /**
     * For example, "<p>a&nbsp;b </p>" becomes "a b": the tags are removed, the non-breaking space
     * becomes a normal space and the ends are trimmed.
     */
    private String removeHtmlFromContent(String valueWithResolvedVars) {
        return Jsoup.parse(valueWithResolvedVars).text().replaceAll(NON_BREAKING_SPACE, " ").trim();
    }

    private String replaceVarsByTestData(StepParameterEntity stepParameter, TestDataEntity testData) {
        String paramName = stepParameter.getTestCaseParameter().getName();
        String paramValue = stepParameter.getValue();
        // With no stored value, the parameter's own name is used as the text, and no variables are
        // replaced in it.
        String contentWithVarsReplacement = paramValue == null
                ? paramName
                : StepVarReplacement.replaceContentVarsByValues(paramValue, fieldName -> {
            // The first entry whose name equals the variable name wins. A linked data set item
            // gives its name, otherwise the entry's raw value is used, and a name with no entry
            // gives null.
            Optional<TestDataEntryEntity> testDataEntry = Arrays.stream(testData.getEntries())
                    .filter(entry -> entry.getName().equals(fieldName))
                    .findFirst();
            if (testDataEntry.isPresent()) {
                return testDataEntry.get().getDataSetItem() != null
                        ? testDataEntry.get().getDataSetItem().getName()
                        : testDataEntry.get().getValue();
            }

            return null;
        });

        return removeHtmlFromContent(contentWithVarsReplacement);
    }

    private String replaceVarsByParameters(StepParameterEntity stepParameter, List<ParameterDecorator> parameters) {
        String paramName = stepParameter.getTestCaseParameter().getName();
        String paramValue = stepParameter.getValue();
        String contentWithVarsReplacement = paramValue == null
                ? paramName
                : StepVarReplacement.replaceContentVarsByValues(paramValue, fieldName -> {
            // Variables are matched to parameters by name here, unlike the ID match used for
            // caller overrides, and the first parameter with that name wins.
            Optional<ParameterDecorator> parameter = parameters.stream()
                    .filter(p -> p.getName().equals(fieldName))
                    .findFirst();
            return parameter.isPresent() ? parameter.get().getValue() : null;
        });

        return removeHtmlFromContent(contentWithVarsReplacement);
    }
}

/*
 * Turns a parsed Cucumber report into the custom format. Each feature yields one execution per
 * element returned by getElementsWithUniqueName. The executions are flattened into a single list
 * in feature order and added to a new CustomFormatContainer. All the work happens in the private
 * constructor, so callers go through the static convert method and receive the filled container.
 * Each execution holds a test case with the element's key and feature-qualified name, plus the
 * element's status already expressed in the custom format.
 */
package com.zaldaria.tm4j.automation.transformer;

import com.zaldaria.tm4j.automation.cucumber.CucumberContainer;
import com.zaldaria.tm4j.automation.cucumber.CucumberFeature;
import com.zaldaria.tm4j.automation.customformat.CustomFormatContainer;
import com.zaldaria.tm4j.automation.customformat.CustomFormatExecution;
import com.zaldaria.tm4j.automation.customformat.CustomFormatTestCase;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CustomFormatConverter {
    /**
     * Filled once by the constructor and then returned as it is by getCustomFormatContainer.
     */
    private CustomFormatContainer customFormatContainer = new CustomFormatContainer();

    public static CustomFormatContainer convert(CucumberContainer cucumberContainer) {
        return new CustomFormatConverter(cucumberContainer).getCustomFormatContainer();
    }

    private CustomFormatConverter(CucumberContainer cucumberContainer) {
        List<CustomFormatExecution> customFormatExecutions = cucumberContainer
                .stream()
                .map(CustomFormatConverter::apply)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        customFormatContainer.addAllExecutions(customFormatExecutions);
    }

    private static List<CustomFormatExecution> apply(CucumberFeature cucumberFeature) {
        return cucumberFeature
                .getElementsWithUniqueName()
                .stream()
                .map(cucumberElement -> {
                    // This call changes the input element, so the Cucumber container passed to
                    // convert is modified as a side effect; it runs before the key, name and
                    // status are read.
                    cucumberElement.setCucumberFeature(cucumberFeature);

                    CustomFormatTestCase testCase = new CustomFormatTestCase();
                    testCase.setKey(cucumberElement.getTestCaseKey());
                    testCase.setName(cucumberElement.getNameWithFeature());

                    CustomFormatExecution customFormatExecution = new CustomFormatExecution();
                    customFormatExecution.setTestCase(testCase);
                    customFormatExecution.setResult(cucumberElement.getCustomFormatStatus());

                    return customFormatExecution;
                })
                .collect(Collectors.toList());
    }

    private CustomFormatContainer getCustomFormatContainer() {
        return customFormatContainer;
    }
}

/*
 * Jackson-bound Cucumber feature whose elements can be collapsed to one per name. Elements are
 * grouped by name, and each group is reduced to a failed or blocked member when one exists,
 * otherwise to its first member.
 */
package com.zaldaria.tm4j.automation.cucumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CucumberFeature {

    private String name;

    private List<CucumberElement> elements = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CucumberElement> getElements() {
        return elements;
    }

    public void setElements(List<CucumberElement> elements) {
        this.elements = elements;
    }

    /**
     * It groups elements of the same name
     * and keeps a failed or blocked element of each group,
     * otherwise the first one
     *
     * @return elements with unique names
     */
    public List<CucumberElement> getElementsWithUniqueName() {
        // Output order follows the HashMap from groupingBy, not the input order.
        List<CucumberElement> localCucumberElements = new ArrayList<>();

        getElementsGroupedByName().forEach((elementName, elementsList) -> {
            CucumberElement currentCucumberElement = findCurrentCucumberElement(elementsList);
            localCucumberElements.add(currentCucumberElement);
        });

        return localCucumberElements;

    }

    private Map<String, List<CucumberElement>> getElementsGroupedByName() {
        // An element with a null name makes groupingBy throw NullPointerException. Example:
        // A(passed), A(failed), B(passed) gives A→[passed, failed] and B→[passed].
        return getElements().stream().collect(Collectors.groupingBy(CucumberElement::getName));
    }

    private static CucumberElement findCurrentCucumberElement(List<CucumberElement> elementsList) {
        // findAny may return any of several failed or blocked members; each status check calls
        // getCustomFormatStatus on the element's steps.
        Optional<CucumberElement> failedCucumberElement = elementsList.stream().filter(CucumberElement::isFailedOrIsBlockedStatus).findAny();
        // The groups built by groupingBy are never empty, so this exception cannot arise through
        // getElementsWithUniqueName.
        return failedCucumberElement.orElseGet(() -> elementsList.stream().findFirst().orElseThrow(() -> new RuntimeException("Error finding cucumber element")));
    }

}

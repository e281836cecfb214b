/*
 * Top-level container of a format version and a mutable list of executions, with a view of their
 * test case keys.
 */
package com.zaldaria.tm4j.automation.customformat;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CustomFormatContainer {

    /**
     * No default value; it stays null until setVersion is called.
     */
    private Integer version;

    private List<CustomFormatExecution> executions = new ArrayList<>();

    public List<CustomFormatExecution> getExecutions() {
        return executions;
    }

    public List<String> getTestCaseKeys() {
        // Keys follow execution order, keep duplicates, and include null for each execution
        // without a mapped test case.
        return getExecutions().stream().map(CustomFormatExecution::getTestCaseKey).collect(Collectors.toList());
    }

    public void setExecutions(List<CustomFormatExecution> executions) {
        this.executions = executions;
    }

    public void addAllExecutions(List<CustomFormatExecution> customFormatExecutions) {
        // Appends to whatever list is current, so a list passed to setExecutions must be
        // modifiable.
        executions.addAll(customFormatExecutions);
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}

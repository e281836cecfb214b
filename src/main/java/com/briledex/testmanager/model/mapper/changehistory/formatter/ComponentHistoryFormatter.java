/*
 * Turns a change-history value holding a project component id as a String into that component's
 * name. Null input, or an id with no component, gives null, and any non-String value is returned
 * as its toString.
 */
package com.briledex.testmanager.model.mapper.changehistory.formatter;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;

/**
 * Converts component id to its name.
 *
 */
public class ComponentHistoryFormatter implements ChangeHistoryFormatter {

    @Override
    public String format(Object input) {

        if (input == null) {

            return null;

        } else if (!(input instanceof String)) {

            return input.toString();
        }

        ProjectComponentManager componentManager = ComponentAccessor.getProjectComponentManager();
        try {

            // Long.valueOf throws NumberFormatException for non-numeric text, and this catch does
            // not cover it; only EntityNotFoundException is caught.
            ProjectComponent projectComponent = componentManager.find(Long.valueOf((String) input));
            return projectComponent.getName();

        } catch (EntityNotFoundException e) {

            return null;
        }
    }
}

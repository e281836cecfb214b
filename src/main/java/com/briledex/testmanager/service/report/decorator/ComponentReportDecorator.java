/*
 * Maps Jira component ids, given as numeric strings, to component names. init resolves every id
 * once through ProjectComponentManager and caches the names, so it must run before decorate. A
 * component that is not found is cached as "Not found", while an id that was never passed to init
 * gives null.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;

import java.util.Collection;
import java.util.HashMap;

public class ComponentReportDecorator implements ReportDecorator<String> {

    private final ProjectComponentManager projectComponentManager;

    /**
     * Created by init and null until then, so calling decorate before init throws
     * NullPointerException.
     */
    private HashMap<String, String> componentNames;

    public ComponentReportDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.projectComponentManager = reportDecoratorComponentLocator.getProjectComponentManager();
    }

    @Override
    public ComponentReportDecorator init(Collection<String> ids) {
        this.componentNames = new HashMap<>();

        for(String id: ids) {
            try {
                // Long.valueOf throws NumberFormatException for a non-numeric id, and only
                // EntityNotFoundException is caught below.
                ProjectComponent projectComponent = projectComponentManager.find(Long.valueOf(id));
                componentNames.put(id, projectComponent.getName());
            } catch (EntityNotFoundException e) {
                // A missing component is cached as this fixed English text, unlike the localized
                // text used by the user and version decorators.
                componentNames.put(id, "Not found");
            }
        }
        return this;
    }

    @Override
    public String decorate(String id) {
        if(id == null) {
            return null;
        }

        return componentNames.get(id);
    }

    /**
     * Components have no separate key, so this always returns null.
     */
    @Override
    public String decorateKey(String id) {
        return null;
    }
}

// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.event.bc.project.component;

import com.atlassian.jira.bc.project.component.ProjectComponent;

/** A project component was deleted. */
public class ProjectComponentDeletedEvent {

    private final ProjectComponent projectComponent;

    public ProjectComponentDeletedEvent(ProjectComponent projectComponent) {
        this.projectComponent = projectComponent;
    }

    /** The id of the deleted component. */
    public Long getId() {
        return projectComponent.getId();
    }
}

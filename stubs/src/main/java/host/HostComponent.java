// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.bc.project.component.ProjectComponent;

/** A project component of the data file. */
public class HostComponent implements ProjectComponent {

    private Long id;
    private String name;
    private String description;
    private transient Long projectId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getProjectId() {
        return projectId;
    }

    void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    @Override
    public String toString() {
        return name;
    }
}

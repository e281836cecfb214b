// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.project.version.Version;

/** A project version of the data file. */
public class HostVersion implements Version {

    private Long id;
    private String name;
    private boolean released;
    private transient Long projectId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getProjectId() {
        return projectId;
    }

    public boolean isReleased() {
        return released;
    }

    void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    @Override
    public String toString() {
        return name;
    }
}

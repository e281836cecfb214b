// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.stream.Collectors;

/** Projects of the data file, plainly and as the user may browse them. */
public class HostProjectManager implements ProjectManager, ProjectService {

    private final HostData data;

    public HostProjectManager(HostData data) {
        this.data = data;
    }

    @Override
    public Project getProjectObj(Long id) {
        return data.project(id);
    }

    @Override
    public Project getProjectObjByKey(String key) {
        return data.projectByKey(key);
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        return data.projectByKey(key);
    }

    @Override
    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user) {
        // A null user gets no projects here; Jira takes null as the anonymous user and lists what
        // anonymous users may browse.
        return ServiceOutcomeImpl.ok(data.projects().stream()
                .filter(project -> user != null && data.canBrowse(user.getKey(), project))
                .collect(Collectors.toList()));
    }
}

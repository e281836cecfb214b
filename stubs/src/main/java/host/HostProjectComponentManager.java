// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Components of the data file's projects. */
public class HostProjectComponentManager implements ProjectComponentManager {

    private final HostData data;

    public HostProjectComponentManager(HostData data) {
        this.data = data;
    }

    private Stream<HostComponent> all() {
        return data.projects().stream().flatMap(p -> p.getComponents().stream());
    }

    @Override
    public ProjectComponent find(Long id) throws EntityNotFoundException {
        return all().filter(c -> c.getId().equals(id)).findFirst()
                .orElseThrow(() -> new EntityNotFoundException("No component with id " + id));
    }

    @Override
    public List<ProjectComponent> getComponents(List<Long> ids) throws EntityNotFoundException {
        List<ProjectComponent> components = new ArrayList<>();
        for (Long id : ids) {
            components.add(find(id));
        }
        return components;
    }

    @Override
    public ProjectComponent findByComponentName(Long projectId, String name) {
        return findAllForProject(projectId).stream()
                .filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Collection<ProjectComponent> findByComponentNameCaseInSensitive(String name) {
        return all().filter(c -> c.getName().equalsIgnoreCase(name)).collect(Collectors.toList());
    }

    @Override
    public Collection<ProjectComponent> findAllForProject(Long projectId) {
        HostProject project = data.project(projectId);
        return project == null ? List.of() : List.copyOf(project.getComponents());
    }

    @Override
    public Collection<ProjectComponent> findAll() {
        return all().collect(Collectors.toList());
    }

    @Override
    public Collection<String> findAllUniqueNamesForProjects(Collection<Long> projectIds) {
        return all().filter(c -> projectIds.contains(c.getProjectId()))
                .map(HostComponent::getName)
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
    }
}

// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Versions of the data file's projects. */
public class HostVersionManager implements VersionManager {

    private final HostData data;

    public HostVersionManager(HostData data) {
        this.data = data;
    }

    private Stream<HostVersion> all() {
        return data.projects().stream().flatMap(p -> p.getVersions().stream());
    }

    @Override
    public Version getVersion(Long id) {
        return all().filter(v -> v.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Version getVersion(Long projectId, String name) {
        HostProject project = data.project(projectId);
        return project == null || name == null ? null : project.getVersions().stream()
                .filter(v -> v.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public List<Version> getVersions(List<Long> ids) {
        return ids.stream().map(this::getVersion).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public Collection<Version> getAllVersions() {
        return all().collect(Collectors.toList());
    }
}

// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Project roles of the data file and their members per project (users and groups). */
public class HostProjectRoleManager implements ProjectRoleManager {

    private final HostData data;

    public HostProjectRoleManager(HostData data) {
        this.data = data;
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return data.projectRoles();
    }

    @Override
    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        if (user == null) {
            return List.of();
        }
        List<String> groups = data.groupsOf(user.getKey());
        return members(project).stream()
                .filter(m -> m.users.contains(user.getKey()) || m.groups.stream().anyMatch(groups::contains))
                .map(m -> getProjectRole(m.role))
                .filter(role -> role != null)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        return data.projectRoles().stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public ProjectRole getProjectRole(String name) {
        return data.projectRoles().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProjectRole createRole(ProjectRole projectRole) {
        if (getProjectRole(projectRole.getName()) != null) {
            throw new IllegalArgumentException("A project role named " + projectRole.getName() + " exists");
        }
        return data.addProjectRole(projectRole.getName(), projectRole.getDescription());
    }

    @Override
    public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
        Set<RoleActor> actors = new LinkedHashSet<>();
        for (HostProject.RoleMembers m : members(project)) {
            if (m.role.equalsIgnoreCase(projectRole.getName())) {
                m.users.forEach(key -> actors.add(actor(key, RoleActor.USER_ROLE_ACTOR_TYPE)));
                m.groups.forEach(group -> actors.add(actor(group, RoleActor.GROUP_ROLE_ACTOR_TYPE)));
            }
        }
        return () -> actors;
    }

    private List<HostProject.RoleMembers> members(Project project) {
        HostProject hostProject = project == null ? null : data.project(project.getId());
        return hostProject == null ? List.of() : hostProject.getRoleActors();
    }

    private static RoleActor actor(String parameter, String type) {
        return new RoleActor() {
            @Override
            public String getParameter() {
                return parameter;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof RoleActor && ((RoleActor) o).getParameter().equals(parameter)
                        && ((RoleActor) o).getType().equals(type);
            }

            @Override
            public int hashCode() {
                return parameter.hashCode() * 31 + type.hashCode();
            }
        };
    }
}

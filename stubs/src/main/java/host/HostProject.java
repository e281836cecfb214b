// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A project of the data file with its components, versions and role members. */
public class HostProject implements Project {

    private Long id;
    private String key;
    private String name;
    private String lead;
    private Long avatarId;
    /** Groups whose members may browse the project; empty means every logged-in user. */
    private List<String> browseGroups = new ArrayList<>();
    /** Names of the issue types the project uses; empty means all of them. */
    private List<String> issueTypes = new ArrayList<>();
    private List<HostComponent> components = new ArrayList<>();
    private List<HostVersion> versions = new ArrayList<>();
    private List<RoleMembers> roleActors = new ArrayList<>();

    /** The members of one role in this project: user keys and group names. */
    public static class RoleMembers {
        String role;
        List<String> users = new ArrayList<>();
        List<String> groups = new ArrayList<>();
    }

    void link() {
        components = new CopyOnWriteArrayList<>(components);
        versions = new CopyOnWriteArrayList<>(versions);
        components.forEach(c -> c.setProjectId(id));
        versions.forEach(v -> v.setProjectId(id));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Avatar getAvatar() {
        return () -> avatarId;
    }

    /** The key of the project lead. */
    public String getLead() {
        return lead;
    }

    public List<String> getBrowseGroups() {
        return browseGroups;
    }

    public List<String> getIssueTypes() {
        return issueTypes;
    }

    public List<HostComponent> getComponents() {
        return components;
    }

    public List<HostVersion> getVersions() {
        return versions;
    }

    List<RoleMembers> getRoleActors() {
        return roleActors;
    }

    @Override
    public String toString() {
        return key;
    }
}

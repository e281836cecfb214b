// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.security.roles.ProjectRole;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The host's data: users, groups, projects, issues, roles, saved filters and the linked
 * Confluence's spaces and pages, read from one JSON file and kept in memory. Deletions change the
 * memory only.
 */
public class HostData {

    private Map<String, String> applicationProperties = new HashMap<>();
    private List<String> groups = new ArrayList<>();
    private List<HostUser> users = new ArrayList<>();
    /** Global permission name to the groups holding it. */
    private Map<String, List<String>> globalPermissions = new HashMap<>();
    private List<HostIssueConstant> issueTypes = new ArrayList<>();
    private List<HostIssueConstant> statuses = new ArrayList<>();
    private List<HostIssueConstant> priorities = new ArrayList<>();
    private List<HostIssueConstant> resolutions = new ArrayList<>();
    private List<LinkType> issueLinkTypes = new ArrayList<>();
    private List<Role> projectRoles = new ArrayList<>();
    private List<HostProject> projects = new ArrayList<>();
    private List<HostIssue> issues = new ArrayList<>();
    private List<Filter> filters = new ArrayList<>();
    private Confluence confluence;

    /** Reads the file named by {@code tm.host.data}, or the bundled {@code host-data.json}. */
    public static HostData load() {
        String file = HostSettings.hostDataFile();
        try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
                : HostData.class.getClassLoader().getResourceAsStream("host-data.json")) {
            if (in == null) {
                throw new IllegalStateException("host-data.json is not on the class path");
            }
            return read(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the host data " + file, e);
        }
    }

    public static HostData read(Reader json) {
        HostData data = new Gson().fromJson(json, HostData.class);
        data.link();
        return data;
    }

    private void link() {
        users = new CopyOnWriteArrayList<>(users);
        projectRoles = new CopyOnWriteArrayList<>(projectRoles);
        projects = new CopyOnWriteArrayList<>(projects);
        issues = new CopyOnWriteArrayList<>(issues);
        projects.forEach(HostProject::link);
        issues.forEach(issue -> issue.link(this));
    }

    private static <T> T first(List<T> items, Predicate<T> test) {
        return items.stream().filter(test).findFirst().orElse(null);
    }

    public String property(String key) {
        return applicationProperties.get(key);
    }

    // users and groups

    public List<String> groups() {
        return Collections.unmodifiableList(groups);
    }

    public List<HostUser> users() {
        return Collections.unmodifiableList(users);
    }

    public HostUser userByKey(String key) {
        return key == null ? null : first(users, u -> u.getKey().equals(key));
    }

    public HostUser userByName(String name) {
        return name == null ? null : first(users, u -> u.getName().equalsIgnoreCase(name));
    }

    /** The user with this login name and password (for HTTP basic auth), or null. */
    public HostUser authenticate(String name, String password) {
        HostUser user = userByName(name);
        return user != null && user.passwordMatches(password) ? user : null;
    }

    /** The groups of the user with this key; none for an unknown key. */
    public List<String> groupsOf(String userKey) {
        HostUser user = userByKey(userKey);
        return user == null ? List.of() : Collections.unmodifiableList(user.getGroups());
    }

    public List<String> groupsWithGlobalPermission(String permission) {
        return globalPermissions.getOrDefault(permission, List.of());
    }

    // projects

    public List<HostProject> projects() {
        return Collections.unmodifiableList(projects);
    }

    public HostProject project(Long id) {
        return id == null ? null : first(projects, p -> p.getId().equals(id));
    }

    public HostProject projectByKey(String key) {
        return key == null ? null : first(projects, p -> p.getKey().equals(key));
    }

    /** Whether the user may browse the project: a member of one of its browse groups, or any user when it names none. */
    public boolean canBrowse(String userKey, HostProject project) {
        // Browse rights come only from the project's group list, and an empty list lets every
        // known user in. Jira derives them from the project's permission scheme of roles, groups
        // and single users.
        HostUser user = userByKey(userKey);
        return user != null && (project.getBrowseGroups().isEmpty()
                || project.getBrowseGroups().stream().anyMatch(user.getGroups()::contains));
    }

    // issues

    public List<HostIssue> issues() {
        return Collections.unmodifiableList(issues);
    }

    public HostIssue issue(Long id) {
        return id == null ? null : first(issues, i -> i.getId().equals(id));
    }

    public HostIssue issueByKey(String key) {
        return key == null ? null : first(issues, i -> i.getKey().equals(key));
    }

    public HostIssueConstant issueType(String name) {
        return constant(issueTypes, name);
    }

    public HostIssueConstant status(String name) {
        return constant(statuses, name);
    }

    public HostIssueConstant priority(String name) {
        return constant(priorities, name);
    }

    public HostIssueConstant resolution(String name) {
        return constant(resolutions, name);
    }

    public List<HostIssueConstant> issueTypes() {
        return Collections.unmodifiableList(issueTypes);
    }

    private static HostIssueConstant constant(List<HostIssueConstant> constants, String name) {
        return name == null ? null : first(constants, c -> c.getName().equalsIgnoreCase(name));
    }

    public LinkType linkType(String name) {
        return name == null ? null : first(issueLinkTypes, t -> t.name.equalsIgnoreCase(name));
    }

    // roles and filters

    public List<ProjectRole> projectRoles() {
        return Collections.unmodifiableList(projectRoles);
    }

    /** Adds a role under the next free id. */
    public synchronized ProjectRole addProjectRole(String name, String description) {
        long id = projectRoles.stream().mapToLong(Role::getId).max().orElse(10000L) + 1;
        Role role = new Role(id, name, description);
        projectRoles.add(role);
        return role;
    }

    public Filter filter(Long id) {
        return id == null ? null : first(filters, f -> f.id.equals(id));
    }

    public Confluence confluence() {
        return confluence;
    }

    // host actions: these remove from memory only; the caller fires the matching event

    /** Removes the issue; returns it, or null when there is none with this id. */
    public HostIssue deleteIssue(long id) {
        HostIssue issue = issue(id);
        if (issue != null) {
            issues.remove(issue);
        }
        return issue;
    }

    /** Removes the version from its project; returns it, or null. */
    public HostVersion deleteVersion(long id) {
        for (HostProject project : projects) {
            HostVersion version = first(project.getVersions(), v -> v.getId() == id);
            if (version != null) {
                project.getVersions().remove(version);
                return version;
            }
        }
        return null;
    }

    /** Removes the component from its project; returns it, or null. */
    public HostComponent deleteComponent(long id) {
        for (HostProject project : projects) {
            HostComponent component = first(project.getComponents(), c -> c.getId() == id);
            if (component != null) {
                project.getComponents().remove(component);
                return component;
            }
        }
        return null;
    }

    /** An issue link type: its name and the phrases of each direction. */
    public static class LinkType implements IssueLinkType {
        Long id;
        String name;
        String outward;
        String inward;

        @Override
        public String getName() {
            return name;
        }
    }

    /** A project role; its members are kept per project. */
    public static class Role implements ProjectRole {
        private Long id;
        private String name;
        private String description;

        Role(Long id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Role && Objects.equals(((Role) o).id, id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }
    }

    /** A saved filter: its JQL, its owner and whether others may use it. */
    public static class Filter {
        Long id;
        String name;
        String owner;
        String jql;
        boolean shared;
    }

    /** The linked Confluence: its address, the users who have authorised the link, its spaces and pages. */
    public static class Confluence {
        String id;
        String name;
        String baseUrl;
        List<String> users = new ArrayList<>();
        List<Space> spaces = new ArrayList<>();
        List<Page> pages = new ArrayList<>();
    }

    /** A Confluence space. */
    public static class Space {
        String key;
        String name;
    }

    /** A Confluence page, in the space with this key. */
    public static class Page {
        String id;
        String title;
        String space;
    }
}

// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue of the data file. Type, status, priority, resolution, project, users, components and
 * versions are named in the file and looked up when asked for.
 */
public class HostIssue implements MutableIssue {

    private Long id;
    private String key;
    private String summary;
    private String type;
    private String status;
    private String priority;
    private String resolution;
    private String project;
    private String reporter;
    private String assignee;
    /** ISO-8601, e.g. 2024-03-01T09:00:00Z. */
    private String created;
    private List<String> components = new ArrayList<>();
    private List<String> fixVersions = new ArrayList<>();
    /** Links leaving this issue. */
    private List<Link> links = new ArrayList<>();
    /** The key of the epic this issue belongs to. */
    private String epic;

    private transient HostData data;

    /** A link from this issue to another one, by link type name and target key. */
    public static class Link {
        String type;
        String to;
    }

    void link(HostData data) {
        this.data = data;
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
    public String getSummary() {
        return summary;
    }

    public HostProject getProject() {
        // The project is looked up by key on every call, so a key that the data file lacks gives
        // null here and in getProjectId. In Jira a stored issue always has a project.
        return data.projectByKey(project);
    }

    @Override
    public Long getProjectId() {
        HostProject p = getProject();
        return p == null ? null : p.getId();
    }

    @Override
    public IssueType getIssueType() {
        return data.issueType(type);
    }

    @Override
    public IssueType getIssueTypeObject() {
        return getIssueType();
    }

    @Override
    public Status getStatus() {
        return data.status(status);
    }

    @Override
    public Status getStatusObject() {
        return getStatus();
    }

    @Override
    public Priority getPriority() {
        return data.priority(priority);
    }

    @Override
    public Priority getPriorityObject() {
        return getPriority();
    }

    @Override
    public Resolution getResolution() {
        return data.resolution(resolution);
    }

    @Override
    public Resolution getResolutionObject() {
        return getResolution();
    }

    @Override
    public Timestamp getCreated() {
        return created == null ? null : Timestamp.from(Instant.parse(created));
    }

    @Override
    public String getReporterId() {
        return reporter;
    }

    @Override
    public ApplicationUser getReporter() {
        return data.userByKey(reporter);
    }

    @Override
    public ApplicationUser getReporterUser() {
        return getReporter();
    }

    @Override
    public String getAssigneeId() {
        return assignee;
    }

    @Override
    public ApplicationUser getAssignee() {
        return data.userByKey(assignee);
    }

    @Override
    public ApplicationUser getAssigneeUser() {
        return getAssignee();
    }

    /** The names of the issue's components. */
    public List<String> getComponentNames() {
        return components;
    }

    /** The names of the issue's fix versions. */
    public List<String> getFixVersionNames() {
        return fixVersions;
    }

    List<Link> getLinks() {
        return links;
    }

    /** The key of the issue's epic, or null. */
    public String getEpicKey() {
        return epic;
    }

    @Override
    public String toString() {
        return key;
    }
}

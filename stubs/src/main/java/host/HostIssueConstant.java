// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

/** An issue type, status, priority or resolution of the data file; the host has one language. */
public class HostIssueConstant implements IssueType, Status, Priority, Resolution {

    private String id;
    private String name;
    private String iconUrl;
    private Long sequence;
    private String color;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameTranslation() {
        return name;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getCompleteIconUrl() {
        if (iconUrl == null || iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
            return iconUrl;
        }
        return HostSettings.baseUrl() + (iconUrl.startsWith("/") ? "" : "/") + iconUrl;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    @Override
    public String getStatusColor() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }
}

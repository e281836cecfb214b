// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Issues of the data file, their links and the issue types of each project. An issue's "links"
 * are outward links; its "epic" is an "Epic-Story Link" from the epic to the issue. Links to a
 * deleted issue are gone with it.
 */
public class HostIssueManager implements IssueManager, IssueLinkManager, IssueTypeSchemeManager {

    static final String EPIC_LINK_TYPE = "Epic-Story Link";

    private final HostData data;

    public HostIssueManager(HostData data) {
        this.data = data;
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        return data.issue(id);
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        // Uses the same lookup as getIssueByCurrentKey below, while in Jira this overload also
        // finds a moved issue by a key it had before the move and getIssueByCurrentKey does not.
        return data.issueByKey(key);
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        return data.issueByKey(key);
    }

    @Override
    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        // Finds only keys stored in upper case in the data file, whereas Jira matches the key
        // without regard to case.
        return key == null ? null : data.issueByKey(key.toUpperCase());
    }

    @Override
    public List<Issue> getIssueObjects(Collection<Long> ids) {
        return ids.stream().map(data::issue).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** Every link between two existing issues. */
    private List<IssueLink> allLinks() {
        List<IssueLink> links = new ArrayList<>();
        for (HostIssue source : data.issues()) {
            for (HostIssue.Link link : source.getLinks()) {
                addLink(links, data.linkType(link.type), source, data.issueByKey(link.to));
            }
            addLink(links, data.linkType(EPIC_LINK_TYPE), data.issueByKey(source.getEpicKey()), source);
        }
        return links;
    }

    private static void addLink(List<IssueLink> links, IssueLinkType type, Issue source, Issue destination) {
        if (type != null && source != null && destination != null) {
            links.add(new IssueLink() {
                @Override
                public IssueLinkType getIssueLinkType() {
                    return type;
                }

                @Override
                public Issue getSourceObject() {
                    return source;
                }

                @Override
                public Issue getDestinationObject() {
                    return destination;
                }
            });
        }
    }

    @Override
    public List<IssueLink> getInwardLinks(Long issueId) {
        return allLinks().stream().filter(l -> l.getDestinationObject().getId().equals(issueId)).collect(Collectors.toList());
    }

    @Override
    public List<IssueLink> getOutwardLinks(Long issueId) {
        return allLinks().stream().filter(l -> l.getSourceObject().getId().equals(issueId)).collect(Collectors.toList());
    }

    @Override
    public Collection<IssueType> getIssueTypesForProject(Project project) {
        HostProject hostProject = data.project(project.getId());
        List<String> names = hostProject == null ? List.of() : hostProject.getIssueTypes();
        return data.issueTypes().stream()
                .filter(type -> names.isEmpty() || names.stream().anyMatch(type.getName()::equalsIgnoreCase))
                .collect(Collectors.toList());
    }
}

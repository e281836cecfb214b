// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds the host's components over one {@link HostData} and lists them by the API type the
 * plug-in asks for. The host's main class makes one, calls {@link #registerInComponentAccessor()}
 * and registers each of {@link #components()} once as a singleton in the plug-in's Spring context:
 * every API type then has exactly one candidate.
 */
public final class HostComponents {

    private final Map<Class<?>, Object> byType = new LinkedHashMap<>();
    private final HostData data;
    private final HostSearchService searchService;
    private final HostEventPublisher eventPublisher;
    private final HostPlugins plugins;

    /** The plug-in key is the one the licence manager answers for. */
    public HostComponents(HostData data, String pluginKey) {
        this.data = data;
        I18nHelper i18n = new HostI18nHelper();
        HostUsers users = new HostUsers(data, i18n);
        HostProjectManager projects = new HostProjectManager(data);
        HostIssueManager issues = new HostIssueManager(data);
        HostApplicationProperties properties = new HostApplicationProperties(data);
        searchService = new HostSearchService(data, i18n);
        eventPublisher = new HostEventPublisher();
        plugins = new HostPlugins(pluginKey);

        byType.put(I18nHelper.class, i18n);
        byType.put(com.atlassian.jira.user.util.UserManager.class, users);
        byType.put(com.atlassian.sal.api.user.UserManager.class, users);
        byType.put(JiraAuthenticationContext.class, users);
        byType.put(GroupManager.class, users);
        byType.put(GlobalPermissionManager.class, users);
        byType.put(ProjectManager.class, projects);
        byType.put(ProjectService.class, projects);
        byType.put(VersionManager.class, new HostVersionManager(data));
        byType.put(ProjectComponentManager.class, new HostProjectComponentManager(data));
        byType.put(IssueManager.class, issues);
        byType.put(IssueLinkManager.class, issues);
        byType.put(IssueTypeSchemeManager.class, issues);
        byType.put(ProjectRoleManager.class, new HostProjectRoleManager(data));
        byType.put(SearchService.class, searchService);
        byType.put(SearchRequestService.class, searchService);
        byType.put(com.atlassian.sal.api.ApplicationProperties.class, properties);
        byType.put(com.atlassian.jira.config.properties.ApplicationProperties.class, properties);
        byType.put(AttachmentPathManager.class, properties);
        byType.put(PluginSettingsFactory.class, new HostPluginSettings());
        byType.put(EventPublisher.class, eventPublisher);
        byType.put(ApplicationLinkService.class, new HostConfluenceLink(data));
        byType.put(PluginAccessor.class, plugins);
        byType.put(PluginLicenseManager.class, plugins);
    }

    /** Makes every component reachable through {@link ComponentAccessor}. */
    public void registerInComponentAccessor() {
        byType.forEach(HostComponents::register);
    }

    private static <T> void register(Class<T> type, Object component) {
        ComponentAccessor.register(type, type.cast(component));
    }

    /** Each API type with the component serving it (one component may serve several types). */
    public Map<Class<?>, Object> byType() {
        return Collections.unmodifiableMap(byType);
    }

    /** The distinct components; no two serve the same API type. */
    public Collection<Object> components() {
        Set<Object> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
        distinct.addAll(byType.values());
        return distinct;
    }

    public HostData data() {
        return data;
    }

    /** Where the plug-in's JQL functions are registered. */
    public HostSearchService searchService() {
        return searchService;
    }

    /** Where the host publishes its events (issue, version and component deleted...). */
    public HostEventPublisher eventPublisher() {
        return eventPublisher;
    }

    /** Where the plug-in is installed under its key and version. */
    public HostPlugins plugins() {
        return plugins;
    }
}

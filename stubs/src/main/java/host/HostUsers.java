// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import java.util.Collection;
import java.util.List;

/**
 * Users of the data file: who makes the current request ({@link CurrentRequest}), their groups
 * and their global permissions, for both Jira's and SAL's user APIs.
 */
public class HostUsers implements com.atlassian.jira.user.util.UserManager, com.atlassian.sal.api.user.UserManager,
        JiraAuthenticationContext, GroupManager, GlobalPermissionManager {

    private final HostData data;
    private final I18nHelper i18n;

    public HostUsers(HostData data, I18nHelper i18n) {
        this.data = data;
        this.i18n = i18n;
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return data.userByKey(userKey);
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        ApplicationUser user = CurrentRequest.user();
        return user == null ? null : data.userByKey(user.getKey());
    }

    @Override
    public ApplicationUser getUser() {
        return getLoggedInUser();
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18n;
    }

    @Override
    public UserProfile getRemoteUser() {
        return (HostUser) getLoggedInUser();
    }

    @Override
    public UserKey getRemoteUserKey() {
        ApplicationUser user = getLoggedInUser();
        return user == null ? null : new UserKey(user.getKey());
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return user == null ? List.of() : data.groupsOf(user.getKey());
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        // Only groups listed under this exact permission key count in this stub; Jira also passes
        // an administer check for users who hold system administrator permission.
        return user != null && data.groupsWithGlobalPermission(permission.getKey()).stream()
                .anyMatch(data.groupsOf(user.getKey())::contains);
    }
}

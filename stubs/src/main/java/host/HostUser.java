// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import java.util.ArrayList;
import java.util.List;

/** A user of the data file, in all the forms the plug-in asks for it. */
public class HostUser implements ApplicationUser, User, UserProfile {

    private String key;
    private String name;
    private String displayName;
    private String email;
    private String password;
    private List<String> groups = new ArrayList<>();

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return email;
    }

    @Override
    public User getDirectoryUser() {
        // In this stub the directory user is this same object, whereas Jira hands back the
        // separate Crowd user behind the application user.
        return this;
    }

    @Override
    public UserKey getUserKey() {
        return new UserKey(key);
    }

    public List<String> getGroups() {
        return groups;
    }

    boolean passwordMatches(String candidate) {
        return password != null && password.equals(candidate);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostUser && ((HostUser) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + key + ")";
    }
}

// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.sal.api.user;

import java.io.Serializable;

/** The stable key of a user, which stays the same when the user is renamed. */
public final class UserKey implements Serializable {

    private final String userKey;

    public UserKey(String userKey) {
        if (userKey == null) {
            throw new IllegalArgumentException("userKey must not be null");
        }
        this.userKey = userKey;
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).userKey.equals(userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    /** The key itself, so callers may use it where a string is wanted. */
    @Override
    public String toString() {
        return userKey;
    }
}

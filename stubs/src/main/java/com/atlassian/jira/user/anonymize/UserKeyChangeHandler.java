// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

/** A plug-in's part in changing a user's key, as when a user is anonymised. */
public interface UserKeyChangeHandler {

    /** What the change will touch, shown before it runs. */
    Collection<AffectedEntity> getAffectedEntities(UserPropertyChangeParameter parameter);

    /** Replaces the original key by the target key in the plug-in's data. */
    ServiceResult update(UserPropertyChangeParameter parameter);
}

// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.user.anonymize;

import java.net.URI;

/** Where an administrator can look at affected entities, and the i18n key of the link text. */
public final class AffectedEntityLink {

    private final URI uri;
    private final String displayNameKey;

    public AffectedEntityLink(URI uri, String displayNameKey) {
        this.uri = uri;
        this.displayNameKey = displayNameKey;
    }

    public URI getUri() {
        return uri;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }
}

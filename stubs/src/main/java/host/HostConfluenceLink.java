// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.net.Request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The one application link, to the Confluence of the data file (none when the file has no
 * "confluence"). Its requests run as the current user and are answered in-process by
 * {@link HostConfluence}; without a current user the link has no credentials.
 */
public class HostConfluenceLink implements ApplicationLinkService, ApplicationLink, ApplicationLinkRequestFactory {

    private final HostData data;
    private final HostConfluence confluence;
    private final ConfluenceApplicationType type =
            () -> URI.create(HostSettings.baseUrl() + "/images/icons/confluence.png");

    public HostConfluenceLink(HostData data) {
        this.data = data;
        this.confluence = new HostConfluence(data);
    }

    @Override
    public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> applicationType) {
        return data.confluence() != null && applicationType.isInstance(type) ? this : null;
    }

    @Override
    public ApplicationId getId() {
        return new ApplicationId(data.confluence().id);
    }

    @Override
    public ApplicationType getType() {
        return type;
    }

    @Override
    public URI getDisplayUrl() {
        return URI.create(data.confluence().baseUrl);
    }

    @Override
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return this;
    }

    @Override
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        ApplicationUser user = CurrentRequest.user();
        // Only a missing current user throws here, and a user absent from the data file's
        // Confluence users gets a 401 from the answer. Jira's applinks also throws
        // CredentialsRequiredException when the user has not authorised the link.
        if (user == null) {
            throw new CredentialsRequiredException("An anonymous user cannot make requests to " + data.confluence().name);
        }
        return () -> confluence.answer(methodType, url, user);
    }

    @Override
    public URI getAuthorisationURI() {
        return getAuthorisationURI(null);
    }

    @Override
    public URI getAuthorisationURI(URI callback) {
        return URI.create(HostSettings.baseUrl() + "/plugins/servlet/applinks/authorize?applicationLinkID=" + data.confluence().id
                + (callback == null ? "" : "&redirectUrl=" + URLEncoder.encode(callback.toString(), StandardCharsets.UTF_8)));
    }
}

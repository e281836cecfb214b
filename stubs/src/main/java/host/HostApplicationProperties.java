// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;

/**
 * The host's facts: the base URL and the attachments folder from the settings, the version and
 * the other keys (e.g. "jira.sid.key") from the data file's "applicationProperties".
 */
public class HostApplicationProperties implements com.atlassian.sal.api.ApplicationProperties,
        com.atlassian.jira.config.properties.ApplicationProperties, AttachmentPathManager {

    private final HostData data;

    public HostApplicationProperties(HostData data) {
        this.data = data;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        String baseUrl = HostSettings.baseUrl();
        if (urlMode == UrlMode.RELATIVE) {
            String path = URI.create(baseUrl).getPath();
            return path == null ? "" : path;
        }
        return baseUrl;
    }

    @Override
    public String getVersion() {
        return data.property("jira.version");
    }

    @Override
    public String getString(String key) {
        return data.property(key);
    }

    @Override
    public String getAttachmentPath() {
        return HostSettings.attachmentFolder().toString();
    }
}

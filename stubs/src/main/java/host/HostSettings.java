// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The host's settings, read from system properties:
 * <ul>
 * <li>{@code tm.host.data}: the host's data file (JSON); default the {@code host-data.json} resource;</li>
 * <li>{@code tm.base.url}: the base URL; default {@code http://localhost:2990};</li>
 * <li>{@code tm.home}: the data folder; default {@code tm-home} in the working folder;</li>
 * <li>{@code tm.attachment.dir}: the attachments folder; default {@code attachments} in the data folder;</li>
 * <li>{@code tm.i18n}: the plug-in's i18n resource, without ".properties"; default {@code i18n/test-manager}.</li>
 * </ul>
 */
public final class HostSettings {

    private HostSettings() {
    }

    /** A file path, or null for the bundled resource. */
    public static String hostDataFile() {
        return System.getProperty("tm.host.data");
    }

    /** The base URL, without a trailing slash. */
    public static String baseUrl() {
        String url = System.getProperty("tm.base.url", "http://localhost:2990");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static Path home() {
        return Paths.get(System.getProperty("tm.home", "tm-home")).toAbsolutePath();
    }

    public static Path attachmentFolder() {
        String folder = System.getProperty("tm.attachment.dir");
        return folder != null ? Paths.get(folder).toAbsolutePath() : home().resolve("attachments");
    }

    public static String i18nResource() {
        return System.getProperty("tm.i18n", "i18n/test-manager");
    }
}

// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts from the plug-in's i18n resource (setting {@code tm.i18n}) and, for the host's own
 * messages, {@code host-i18n.properties}. A missing key gives the key itself.
 */
public class HostI18nHelper implements I18nHelper {

    private final Properties texts = new Properties();

    public HostI18nHelper() {
        this(HostSettings.i18nResource() + ".properties");
    }

    public HostI18nHelper(String pluginResource) {
        read("host-i18n.properties");
        read(pluginResource);
    }

    private void read(String resource) {
        try (InputStream in = HostI18nHelper.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + resource, e);
        }
    }

    @Override
    public String getText(String key, Object... parameters) {
        String text = texts.getProperty(key);
        if (text == null) {
            return key;
        }
        return parameters.length == 0 ? text : MessageFormat.format(text, parameters);
    }
}

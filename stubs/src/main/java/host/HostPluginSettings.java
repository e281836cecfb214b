// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** Settings stores kept in memory: one global store. Values are strings, string lists, maps or properties. */
public class HostPluginSettings implements PluginSettingsFactory, PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        if (value == null) {
            return values.remove(key);
        }
        // Only the outer type is checked; SAL allows only strings as list elements and as map keys
        // and values.
        if (!(value instanceof String || value instanceof List || value instanceof Map || value instanceof Properties)) {
            throw new IllegalArgumentException("Cannot store a " + value.getClass().getName() + " under " + key);
        }
        return values.put(key, value);
    }
}

// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed plug-ins and the licence of the plug-in: there is never one, the stand-in host
 * holds no licences.
 */
public class HostPlugins implements PluginAccessor, PluginLicenseManager {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final String pluginKey;

    /** The key is that of the plug-in the licence manager answers for. */
    public HostPlugins(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    /** Installs a plug-in under its key and version, as read from its descriptor. */
    public Plugin install(String key, String version) {
        PluginInformation information = new PluginInformation(version);
        Plugin plugin = () -> information;
        plugins.put(key, plugin);
        return plugin;
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}

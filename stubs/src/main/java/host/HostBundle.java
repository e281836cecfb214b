// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plug-in as an installed bundle. All classes share one class loader here, so a bundle owns
 * the classes under the package prefixes it was installed with.
 */
public class HostBundle implements Bundle, BundleContext {

    private static final List<HostBundle> INSTALLED = new CopyOnWriteArrayList<>();

    private final String symbolicName;
    private final List<String> packagePrefixes;

    public HostBundle(String symbolicName, List<String> packagePrefixes) {
        this.symbolicName = symbolicName;
        this.packagePrefixes = List.copyOf(packagePrefixes);
    }

    /** Installs a bundle, e.g. {@code install(new HostBundle("com.briledex.test-manager", List.of("com.briledex.", "com.zaldaria.")))}. */
    public static HostBundle install(HostBundle bundle) {
        INSTALLED.add(bundle);
        return bundle;
    }

    public static void uninstall(HostBundle bundle) {
        INSTALLED.remove(bundle);
    }

    /** The installed bundle owning the class, or null. */
    public static HostBundle of(Class<?> type) {
        String name = type.getName();
        for (HostBundle bundle : INSTALLED) {
            for (String prefix : bundle.packagePrefixes) {
                if (name.startsWith(prefix)) {
                    return bundle;
                }
            }
        }
        return null;
    }

    @Override
    public String getSymbolicName() {
        return symbolicName;
    }

    @Override
    public BundleContext getBundleContext() {
        // This always returns the same object, whatever the state, unlike OSGi, where the context
        // is a separate object and is null unless the bundle is starting, active or stopping.
        return this;
    }

    @Override
    public Bundle getBundle() {
        return this;
    }
}

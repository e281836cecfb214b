/*
 * Stand-in host (not part of the plug-in): reads the plug-in descriptor, atlassian-plugin.xml,
 * for the modules the host starts: the Active Objects entities and upgrade tasks, the REST
 * modules, the JQL functions, the web items with their conditions and the i18n resource.
 */
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginDescriptor {

    private static final Logger LOG = LoggerFactory.getLogger(PluginDescriptor.class);

    /** A REST module: its path below /rest, its version and its packages. */
    public static class RestModule {
        public final String path;
        public final String version;
        public final List<String> packages = new ArrayList<>();

        RestModule(String path, String version) {
            this.path = path;
            this.version = version;
        }
    }

    /** A web item: where it goes, its label and link, and the classes of its conditions, all of which must hold. */
    public static class WebItem {
        public final String key;
        public final String section;
        public final String label;
        public final String link;
        public final List<Class<?>> conditions = new ArrayList<>();

        WebItem(String key, String section, String label, String link) {
            this.key = key;
            this.section = section;
            this.label = label;
            this.link = link;
        }
    }

    public String key;
    public String version;
    public String i18nLocation;
    public final List<Class<?>> entities = new ArrayList<>();
    public final List<Class<?>> upgradeTasks = new ArrayList<>();
    public final List<RestModule> restModules = new ArrayList<>();
    public final List<Class<?>> userKeyChangeHandlers = new ArrayList<>();
    public final List<WebItem> webItems = new ArrayList<>();
    /** JQL function name to its class. */
    public final Map<String, Class<?>> jqlFunctions = new LinkedHashMap<>();

    public static PluginDescriptor read(String resource) throws Exception {
        PluginDescriptor descriptor = new PluginDescriptor();
        ClassLoader loader = PluginDescriptor.class.getClassLoader();
        Document document;
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("No plug-in descriptor " + resource + " on the class path");
            }
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = document.getDocumentElement();
        descriptor.key = root.getAttribute("key");
        descriptor.version = text(root, "version");
        for (Element resourceElement : children(root, "resource")) {
            if ("i18n".equals(resourceElement.getAttribute("type"))) {
                descriptor.i18nLocation = resourceElement.getAttribute("location");
            }
        }
        for (Element ao : children(root, "ao")) {
            for (Element entity : children(ao, "entity")) {
                load(loader, entity.getTextContent().trim(), descriptor.entities);
            }
            for (Element task : children(ao, "upgradeTask")) {
                load(loader, task.getTextContent().trim(), descriptor.upgradeTasks);
            }
        }
        for (Element rest : children(root, "rest")) {
            RestModule module = new RestModule(rest.getAttribute("path"), rest.getAttribute("version"));
            for (Element pkg : children(rest, "package")) {
                module.packages.add(pkg.getTextContent().trim());
            }
            descriptor.restModules.add(module);
        }
        for (Element function : children(root, "jql-function")) {
            List<Class<?>> loaded = new ArrayList<>();
            load(loader, function.getAttribute("class"), loaded);
            loaded.forEach(c -> descriptor.jqlFunctions.put(text(function, "fname"), c));
        }
        for (Element handler : children(root, "user-key-change-handler")) {
            load(loader, handler.getAttribute("class"), descriptor.userKeyChangeHandlers);
        }
        for (Element item : children(root, "web-item")) {
            WebItem webItem = new WebItem(item.getAttribute("key"), item.getAttribute("section"), text(item, "label"), text(item, "link"));
            List<Element> conditions = children(item, "condition");
            // Condition classes are only collected; an invert attribute or a conditions group of
            // type OR is not read here, whereas the plug-in framework honours both.
            conditions.forEach(condition -> load(loader, condition.getAttribute("class"), webItem.conditions));
            if (webItem.conditions.size() == conditions.size()) {
                descriptor.webItems.add(webItem);
            }
        }
        return descriptor;
    }

    /** A module whose class is not in the build is left out, as the plug-in framework disables it. */
    private static void load(ClassLoader loader, String className, List<Class<?>> into) {
        try {
            into.add(loader.loadClass(className));
        } catch (ClassNotFoundException | LinkageError e) {
            LOG.warn("Module class {} could not be loaded; the module is disabled", className);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        // getElementsByTagName matches descendants at any depth, so an element of that name nested
        // inside another module is read too; the plug-in framework takes modules only from the
        // root's direct children.
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}

/*
 * Stand-in host (not part of the plug-in): plays Jira's part in starting the plug-in. It reads
 * the plug-in descriptor, opens the H2 database, builds the plug-in's Spring context with the
 * host's components, runs the Active Objects upgrade tasks and migrates the entities, starts the
 * LifecycleAware components, registers the JQL functions, builds the web items' conditions and
 * serves the REST modules with Jersey 1 in Jetty.
 */
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.plugin.web.Condition;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.api.querydsl.stream.StreamingQueryFactory;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class Host {

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);
    private static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final PluginDescriptor descriptor;
    private final HostComponents components;
    private final Database database;
    private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    private final List<UserKeyChangeHandler> userKeyChangeHandlers = new ArrayList<>();
    private final Map<PluginDescriptor.WebItem, List<Condition>> webItems = new LinkedHashMap<>();
    private Server server;

    /**
     * Starts the host on the port of the setting tm.port (default 2990) and serves until stopped;
     * stopped (Ctrl-C, SIGTERM), it stops the plug-in first, as Jira does.
     */
    public static void main(String[] args) throws Exception {
        Host host = start(Integer.getInteger("tm.port", 2990));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                LOG.error("The host did not stop cleanly", e);
            }
        }));
        LOG.info("Jira stand-in host serves the plug-in at http://localhost:{}", host.port());
        host.server.join();
    }

    /** Starts the host with the database of the setting tm.db.url; port 0 takes a free port. */
    public static Host start(int port) throws Exception {
        Host host = new Host(Database.fromSettings());
        host.startPlugin();
        host.serve(port);
        return host;
    }

    Host(Database database) throws Exception {
        this.database = database;
        this.descriptor = PluginDescriptor.read(DESCRIPTOR);
        this.components = new HostComponents(HostData.load(), descriptor.key);
        components.registerInComponentAccessor();
        components.plugins().install(descriptor.key, descriptor.version);
        HostBundle.install(new HostBundle(descriptor.key, List.of("com.briledex.", "com.zaldaria.")));
    }

    private void startPlugin() throws Exception {
        DefaultListableBeanFactory beans = spring.getDefaultListableBeanFactory();
        H2ActiveObjects activeObjects = new H2ActiveObjects(database);
        beans.registerSingleton("activeObjects", activeObjects);
        beans.registerSingleton("databaseAccessor", new DatabaseAccessor(database));
        beans.registerSingleton("databaseConnectionConverter", new DatabaseConnectionConverter());
        beans.registerSingleton("streamingQueryFactory", new StreamingQueryFactory());
        beans.addBeanPostProcessor(new TransactionalProxies(database));
        for (Object component : components.components()) {
            beans.registerSingleton(component.getClass().getName(), component);
        }
        spring.scan("com.briledex", "com.zaldaria");
        spring.refresh();

        upgrade(activeObjects);

        for (LifecycleAware lifecycleAware : spring.getBeansOfType(LifecycleAware.class).values()) {
            lifecycleAware.onStart();
        }
        descriptor.jqlFunctions.forEach((name, type) ->
                components.searchService().register(name, (JqlFunction) create(type)));
        for (Class<?> type : descriptor.userKeyChangeHandlers) {
            userKeyChangeHandlers.add((UserKeyChangeHandler) create(type));
        }
        for (PluginDescriptor.WebItem webItem : descriptor.webItems) {
            List<Condition> conditions = new ArrayList<>();
            for (Class<?> type : webItem.conditions) {
                Condition condition = (Condition) create(type);
                // Each condition gets an empty map here, whereas Jira passes the param elements
                // that the descriptor declares for the condition.
                condition.init(Map.of());
                conditions.add(condition);
            }
            webItems.put(webItem, conditions);
        }
    }

    private Object create(Class<?> type) {
        return spring.getAutowireCapableBeanFactory().createBean(type);
    }

    /**
     * Runs the upgrade tasks newer than the stored model version, in model-version order, keeping
     * the version reached, then migrates the current entities.
     */
    @SuppressWarnings("unchecked")
    private void upgrade(ActiveObjects activeObjects) throws SQLException {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Class<?> type : descriptor.upgradeTasks) {
            tasks.add((ActiveObjectsUpgradeTask) create(type));
        }
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion current = readModelVersion();
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (task.getModelVersion().compareTo(current) > 0) {
                LOG.info("Upgrade task {} to model version {}", task.getClass().getSimpleName(), task.getModelVersion());
                task.upgrade(current, activeObjects);
                current = task.getModelVersion();
                writeModelVersion(current);
            }
        }
        activeObjects.migrate(descriptor.entities.toArray(new Class[0]));
    }

    private ModelVersion readModelVersion() throws SQLException {
        try (Connection connection = database.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS HOST_MODEL_VERSION (PLUGIN_KEY VARCHAR(255) PRIMARY KEY, MODEL_VERSION VARCHAR(32))");
            }
            try (PreparedStatement select = connection.prepareStatement("SELECT MODEL_VERSION FROM HOST_MODEL_VERSION WHERE PLUGIN_KEY = ?")) {
                select.setString(1, descriptor.key);
                try (ResultSet result = select.executeQuery()) {
                    return ModelVersion.valueOf(result.next() ? result.getString(1) : "0");
                }
            }
        }
    }

    private void writeModelVersion(ModelVersion version) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement merge = connection.prepareStatement("MERGE INTO HOST_MODEL_VERSION (PLUGIN_KEY, MODEL_VERSION) KEY (PLUGIN_KEY) VALUES (?, ?)")) {
            merge.setString(1, descriptor.key);
            merge.setString(2, version.toString());
            merge.executeUpdate();
        }
    }

    private void serve(int port) throws Exception {
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new AuthFilter(components.data())), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (PluginDescriptor.RestModule module : descriptor.restModules) {
            Set<Class<?>> classes = restClasses(module.packages);
            if (classes.stream().noneMatch(c -> c.isAnnotationPresent(Path.class))) {
                LOG.warn("REST module {} has no resource in the build; it is not served", module.path);
                continue;
            }
            ResourceConfig config = new DefaultResourceConfig(classes);
            addProviders(config);
            context.addServlet(new ServletHolder(servletOf(config)), "/rest" + module.path + "/" + module.version + "/*");
        }
        ResourceConfig hostConfig = new DefaultResourceConfig();
        hostConfig.getSingletons().add(new HostRestResource(components, userKeyChangeHandlers, webItems));
        addProviders(hostConfig);
        context.addServlet(new ServletHolder(new ServletContainer(hostConfig)), "/rest/api/2/*");
        server.setHandler(context);
        server.start();
    }

    private void addProviders(ResourceConfig config) {
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getSingletons().add(new Multipart.FormReader());
        config.getSingletons().add(new Multipart.ParamInjector());
        // As the host's REST framework does, JSON is the answer unless the client asks for another type
        // or the resource gives only another one (a file download).
        config.getContainerRequestFilters().add((ContainerRequestFilter) request -> {
            String accept = request.getHeaderValue("Accept");
            if (accept == null || accept.trim().equals("*/*")) {
                request.getRequestHeaders().putSingle("Accept", MediaType.APPLICATION_JSON + ", */*;q=0.1");
            }
            return request;
        });
    }

    private ServletContainer servletOf(ResourceConfig config) {
        return new ServletContainer(config) {
            @Override
            protected void initiate(ResourceConfig resourceConfig, WebApplication application) {
                application.initiate(resourceConfig, new SpringComponentProviderFactory(spring));
            }
        };
    }

    /**
     * The resources and providers of the REST module's packages and their sub-packages. Jersey 1's
     * own package scan can't read Java 17 class files, so Spring's scanner finds them.
     */
    private static Set<Class<?>> restClasses(List<String> packages) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String pkg : packages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                classes.add(Class.forName(candidate.getBeanClassName()));
            }
        }
        return classes;
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public HostComponents components() {
        return components;
    }

    /** The plug-in's Spring context, where other plug-ins find the services it exports. */
    public AnnotationConfigApplicationContext spring() {
        return spring;
    }

    public void stop() throws Exception {
        server.stop();
        for (LifecycleAware lifecycleAware : spring.getBeansOfType(LifecycleAware.class).values()) {
            lifecycleAware.onStop();
        }
        spring.close();
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }
}

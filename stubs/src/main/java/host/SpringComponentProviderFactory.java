/*
 * Stand-in host (not part of the plug-in): lets Jersey 1 take the plug-in's REST resources and
 * providers from the host's Spring context, as the plug-in framework does, so their @Inject and
 * @Autowired constructors and fields are filled.
 */
package host;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ConfigurableApplicationContext;

public class SpringComponentProviderFactory implements IoCComponentProviderFactory {

    private final ConfigurableApplicationContext context;
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    public SpringComponentProviderFactory(ConfigurableApplicationContext context) {
        this.context = context;
    }

    @Override
    public IoCComponentProvider getComponentProvider(Class<?> c) {
        return getComponentProvider(null, c);
    }

    @Override
    public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
        if (!c.getName().startsWith("com.briledex.") && !c.getName().startsWith("com.zaldaria.")) {
            return null;
        }
        return new IoCInstantiatedComponentProvider() {
            @Override
            public Object getInstance() {
                // One instance per class, made by Spring with its constructor injection.
                return instances.computeIfAbsent(c, k -> context.getAutowireCapableBeanFactory().createBean(k));
            }

            @Override
            public Object getInjectableInstance(Object o) {
                return o;
            }
        };
    }

    public ComponentScope getScope() {
        return ComponentScope.Singleton;
    }
}

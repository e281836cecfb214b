// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls, on the publishing thread, every {@link EventListener} method of the registered listeners
 * whose one parameter accepts the event (its class or a supertype). A failing listener is logged
 * and the others still run.
 */
public class HostEventPublisher implements EventPublisher {

    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object listener) {
        if (listenerMethods(listener.getClass()).isEmpty()) {
            throw new IllegalArgumentException(listener.getClass().getName() + " has no @EventListener method");
        }
        if (listeners.stream().noneMatch(l -> l == listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.removeIf(l -> l == listener);
    }

    @Override
    public void publish(Object event) {
        // Every listener runs on the publishing thread. The Atlassian event library hands
        // listeners marked @AsynchronousPreferred to a thread pool.
        for (Object listener : listeners) {
            for (Method method : listenerMethods(listener.getClass())) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    invoke(listener, method, event);
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.setAccessible(true);
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("Listener " + method + " failed on " + event, e.getCause());
        } catch (IllegalAccessException e) {
            log.error("Cannot call listener " + method, e);
        }
    }

    private static List<Method> listenerMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }
}

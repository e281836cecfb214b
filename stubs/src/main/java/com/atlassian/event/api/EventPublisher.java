// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.event.api;

/** Delivers published events to the {@link EventListener} methods of registered listeners. */
public interface EventPublisher {

    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}

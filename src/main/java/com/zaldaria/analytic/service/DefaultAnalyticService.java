/*
 * Checks each analytic against the app's stored on/off setting, which it reads afresh on every
 * track call, and then gives it to each dispatcher in the set. The host calls onStart, which
 * subscribes the service to the event bus; after that, published Analytic events reach track
 * through onAnalytic. onStop unsubscribes. enable, disable and isZaldariaAnalyticsEnabled read and
 * write the same setting row under appName, and each throws when that row is duplicated.
 */
package com.zaldaria.analytic.service;

import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.service.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each tracked analytic to every dispatcher while the app's analytics is enabled. Between
 * onStart and onStop it also tracks the analytics published on the host's event bus.
 */
public class DefaultAnalyticService implements AnalyticService, LifecycleAware {

    private static final Logger log = LoggerFactory.getLogger(DefaultAnalyticService.class);

    private final EventPublisher eventPublisher;
    private final Set<AnalyticDispatcher> dispatchers;
    private final ActiveObjectAnalyticSettingPersistenceStrategy settingPersistenceStrategy;
    private final BundleContext bundleContext;
    /**
     * The key of the stored setting; every read and write uses it.
     */
    private final String appName;

    public DefaultAnalyticService(EventPublisher eventPublisher,
                                  Set<AnalyticDispatcher> dispatchers,
                                  ActiveObjectAnalyticSettingPersistenceStrategy settingPersistenceStrategy,
                                  BundleContext bundleContext,
                                  String appName) {
        this.eventPublisher = eventPublisher;
        this.dispatchers = dispatchers;
        this.settingPersistenceStrategy = settingPersistenceStrategy;
        this.bundleContext = bundleContext;
        this.appName = appName;
    }

    @Override
    public void onStart() {
        // Registering lets the bus find the @EventListener method. Without this call, published
        // analytics are never tracked.
        eventPublisher.register(this);
        log.info("Analytics for {} started in bundle {}", appName, bundleContext.getBundle().getSymbolicName());
    }

    // Direct calls to track() still work after stop; only the event bus is left.
    @Override
    public void onStop() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onAnalytic(Analytic analytic) {
        // Events from the bus pass the same on/off check as direct calls.
        track(analytic);
    }

    @Override
    public void track(Analytic analytic) {
        // The setting is read on every call, so a switch takes effect on the next analytic, at the
        // cost of one query each time.
        if (!canTrack()) return;
        // Every dispatcher gets the same object, in the set's iteration order. A dispatcher that
        // throws ends the loop for the ones after it.
        for (AnalyticDispatcher dispatcher : dispatchers) {
            dispatcher.dispatch(analytic);
        }
    }

    public boolean isZaldariaAnalyticsEnabled() throws DuplicateAppAnalyticsSettingsException {
        return settingPersistenceStrategy.isEnabled(appName);
    }

    /**
     * Creates the setting row if none exists yet.
     */
    public void enable() throws DuplicateAppAnalyticsSettingsException {
        settingPersistenceStrategy.setEnabled(appName, true);
    }

    public void disable() throws DuplicateAppAnalyticsSettingsException {
        settingPersistenceStrategy.setEnabled(appName, false);
    }

    // A duplicated setting leaves it unknown whether the admin switched analytics off, so nothing
    // is sent until it is mended.
    protected boolean canTrack() {
        try {
            return isZaldariaAnalyticsEnabled();
        } catch (DuplicateAppAnalyticsSettingsException e) {
            log.warn("Analytics not sent: {}", e.getMessage());
            return false;
        }
    }
}

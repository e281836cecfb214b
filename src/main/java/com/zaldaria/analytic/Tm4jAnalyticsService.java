/*
 * Plugs product analytics into the plugin lifecycle by extending DefaultAnalyticService with one
 * Segment dispatcher and Active Objects-backed settings. On start it sends identify, group and
 * track calls for a fixed lifecycle user; on stop it sends only a track call. Every call carries
 * the same trait map, which combines static values resolved at class load with the license and
 * Jira version read on each call. getAnalyticsDTO exposes those traits, plus the canTrack flag, as
 * an AnalyticDTO.
 */
package com.zaldaria.analytic;

import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentGroupAnalytic;
import com.zaldaria.analytic.model.SegmentIdentifyAnalytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.service.AnalyticService;
import com.zaldaria.analytic.service.DefaultAnalyticService;
import com.zaldaria.analytic.service.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.FrameworkUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService({LifecycleAware.class, AnalyticService.class})
public class Tm4jAnalyticsService extends DefaultAnalyticService {
    // Handed to the single SegmentAnalyticDispatcher built in DISPATCHERS.
    private static final String SEGMENT_WRITE_KEY = "YOUR_SEGMENT_WRITE_KEY";
    private static final String APP_NAME = "com.briledex.test-manager";
    // Fixed user id for every lifecycle call, so start and stop events share one identity rather
    // than belonging to a real user.
    private static final String LIFECYCLE_USER = "lifecycle-user";
    private static final String ENVIRONMENT = "production";
    // Static, so it is read once at class initialization through ComponentAccessor rather than
    // through the injected ApplicationProperties.
    private static final String TENANT_ID = ComponentAccessor.getApplicationProperties().getString("jira.sid.key");
    // Resolved once at class load by looking up this app's own plugin by APP_NAME; the result
    // feeds both the traits and the DTO.
    private static final String VERSION = ComponentAccessor.getPluginAccessor()
            .getPlugin(APP_NAME)
            .getPluginInformation()
            .getVersion();
    private final ApplicationProperties applicationProperties;
    // Static and shared by every instance; it holds exactly one dispatcher, so all analytics go to
    // Segment.
    private static final Set<AnalyticDispatcher> DISPATCHERS = new HashSet<>(Collections.singletonList(new SegmentAnalyticDispatcher(SEGMENT_WRITE_KEY)));
    private final PluginLicenseManager pluginLicenseManager;

    @Autowired
    public Tm4jAnalyticsService(@ComponentImport PluginLicenseManager pluginLicenseManager,
                                @ComponentImport EventPublisher eventPublisher,
                                @ComponentImport ActiveObjects activeObjects,
                                @ComponentImport ApplicationProperties applicationProperties
    ) {
        // The parent receives the dispatchers, the settings strategy, this bundle's OSGi context
        // and APP_NAME; the two fields below are only used for trait building.
        super(
                eventPublisher,
                DISPATCHERS,
                new ActiveObjectAnalyticSettingPersistenceStrategy(activeObjects),
                FrameworkUtil.getBundle(Tm4jAnalyticsService.class).getBundleContext(),
                APP_NAME
        );
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after the parent has started, so tracking is set up before the identify, group and
        // track calls are made.
        recordAnalytics("started");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unlike onStart, this sends only a track event, with no identify or group call, and it
        // runs after the parent's onStop.
        recordEvent("stopped", LIFECYCLE_USER, getLifecycleTraits());
    }

    @Override
    public void track(Analytic analytic) {
        // Only delegates; all private record methods route through this override.
        super.track(analytic);
    }

    // Order: identify the lifecycle user, attach it to the tenant group, then record the event,
    // all with one shared trait map.
    private void recordAnalytics(String eventType) {
        Map<String, String> traits = getLifecycleTraits();

        recordUser(LIFECYCLE_USER, traits);
        recordGroup(TENANT_ID, LIFECYCLE_USER, traits);
        recordEvent(eventType, LIFECYCLE_USER, traits);
    }

    private Map<String, String> getLifecycleTraits() {
        // A new map on each call, so the SEN and Jira version reflect the license and platform at
        // that moment.
        Map<String, String> traits = new HashMap<>();
        traits.put("app", pluginLicenseManager.getPluginKey());
        traits.put("jiraVersion", applicationProperties.getVersion());
        traits.put("version", VERSION);
        traits.put("environment", ENVIRONMENT);
        traits.put("tenant", TENANT_ID);
        traits.put("sen", getSen());

        return traits;
    }

    // Returns "-" when there is no license, or when the license has no SEN; otherwise it returns
    // the SEN string.
    private String getSen() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (!license.isDefined()) return "-";

        // orElse swaps an empty SEN Option for Option.some("-"), so the following get always has a
        // value.
        return (String) license.get().getSupportEntitlementNumber()
                .orElse(Option.some("-"))
                .get();
    }

    private void recordEvent(String eventName, String userId, Map<String, String> props) {
        track(new SegmentTrackAnalytic(userId, eventName, props));
    }

    private void recordUser(String userId, Map<String, String> traits) {
        track(new SegmentIdentifyAnalytic(userId, traits));
    }

    private void recordGroup(String tenantId, String userId, Map<String, String> traits) {
        track(new SegmentGroupAnalytic(tenantId, userId, traits));
    }

    // Fills the same values as getLifecycleTraits plus enabled from canTrack; the user field is
    // left null.
    public AnalyticDTO getAnalyticsDTO() {
        AnalyticDTO analyticDTO = new AnalyticDTO();

        analyticDTO.app = pluginLicenseManager.getPluginKey();
        analyticDTO.jiraVersion = applicationProperties.getVersion();
        analyticDTO.version = VERSION;
        analyticDTO.environment = ENVIRONMENT;
        analyticDTO.tenant = TENANT_ID;
        analyticDTO.sen = getSen();
        analyticDTO.enabled = canTrack();

        return analyticDTO;
    }
}

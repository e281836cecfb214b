/*
 * Checks DefaultAnalyticService with a dispatcher that only collects what it receives, and with
 * settings stored as AnalyticSettingEntity rows on a fresh in-memory H2. enable and disable write
 * the app's setting, and track consults it before dispatching. Two rows for the same app make
 * reads and writes of the setting throw, while track dispatches nothing.
 */
package com.zaldaria.analytic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.service.DefaultAnalyticService;
import com.zaldaria.analytic.service.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;
import com.zaldaria.analytic.service.setting.persistence.AnalyticSettingEntity;
import host.Database;
import host.H2ActiveObjects;
import host.HostEventPublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Nothing is dispatched while the app's analytics is off; a duplicated setting is refused. */
class AnalyticSettingTest {

    /**
     * The app name that setting rows are keyed by; the duplicate test writes two rows under it.
     */
    private static final String APP = "com.briledex.test-manager";

    /**
     * Everything the dispatcher receives lands here, so its contents show whether track
     * dispatched.
     */
    private final List<Analytic> dispatched = new ArrayList<>();
    private final Analytic analytic = new SegmentTrackAnalytic("lifecycle-user", "started", Collections.emptyMap());
    private ActiveObjects activeObjects;
    private DefaultAnalyticService service;

    @BeforeEach
    void setUp() {
        // System.nanoTime in the URL gives each test its own database.
        activeObjects = new H2ActiveObjects(new Database(Database.h2("jdbc:h2:mem:analytics" + System.nanoTime())));
        activeObjects.migrate(AnalyticSettingEntity.class);
        // dispatched::add is the only dispatcher, so every analytic that gets through is recorded
        // in the list.
        service = new DefaultAnalyticService(new HostEventPublisher(), Set.<AnalyticDispatcher>of(dispatched::add),
                new ActiveObjectAnalyticSettingPersistenceStrategy(activeObjects), null, APP);
    }

    @Test
    void dispatchesOnlyWhileEnabled() throws Exception {
        // Disabling first shows that track drops the analytic while the setting is off.
        service.disable();
        service.track(analytic);
        assertFalse(service.isZaldariaAnalyticsEnabled());
        assertTrue(dispatched.isEmpty());

        service.enable();
        service.track(analytic);
        assertTrue(service.isZaldariaAnalyticsEnabled());
        assertEquals(List.of(analytic), dispatched);
        // After disable and then enable there is still a single row, so the second write updated
        // the existing row instead of adding one.
        assertEquals(1, activeObjects.count(AnalyticSettingEntity.class));
    }

    @Test
    void duplicateSettingRowsAreRefusedAndNothingIsDispatched() {
        for (int i = 0; i < 2; i++) {
            // The rows are written past the service, which is the only way to reach the duplicate
            // state.
            activeObjects.create(AnalyticSettingEntity.class, new DBParam("APP_NAME", APP), new DBParam("ENABLED", true));
        }
        assertThrows(DuplicateAppAnalyticsSettingsException.class, service::isZaldariaAnalyticsEnabled);
        assertThrows(DuplicateAppAnalyticsSettingsException.class, service::disable);
        // track does not throw here, unlike the setting calls above, and it dispatches nothing.
        service.track(analytic);
        assertTrue(dispatched.isEmpty());
    }
}

/*
 * Removes references to a deleted Jira version from test runs and test results. After Spring
 * creates the handler it registers for events, and it unregisters on shutdown. Each deletion event
 * runs two updates, first on test runs and then on test results, each in its own
 * databaseAccessor.run call.
 */
package com.briledex.testmanager.jiraevents;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.project.VersionDeleteEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VersionEventHandler implements InitializingBean, DisposableBean {

    private EventPublisher eventPublisher;
    private DatabaseAccessor databaseAccessor;

    @Autowired
    public VersionEventHandler(
            @ComponentImport EventPublisher eventPublisher,
            DatabaseAccessor databaseAccessor) {
        this.eventPublisher = eventPublisher;
        this.databaseAccessor = databaseAccessor;
    }

    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onVersionEvent(VersionDeleteEvent versionEvent) {
        // Both tables store the version id as text, under different column names, so each needs
        // its own update. Rows pointing at other versions are untouched.
        deleteVersionLinkOnTestRuns(versionEvent.getVersionId());
        deleteVersionLinkOnTestResults(versionEvent.getVersionId());
    }

    /**
     * Sets jiraVersionId to null wherever it equals the deleted id written as a string; for
     * example, 10001 is matched as "10001".
     */
    private void deleteVersionLinkOnTestResults(long versionId) {
        databaseAccessor.run(connection -> {
            connection.update(TQLTables.TEST_RESULT)
                    .set(TQLTables.TEST_RESULT.jiraVersionId(), (String) null)
                    .where(TQLTables.TEST_RESULT.jiraVersionId().eq(String.valueOf(versionId)))
                    .execute();

            return null;
        });
    }

    private void deleteVersionLinkOnTestRuns(long versionId) {
        databaseAccessor.run(connection -> {
            connection.update(TQLTables.TEST_RUN)
                    .set(TQLTables.TEST_RUN.versionId(), (String) null)
                    .where(TQLTables.TEST_RUN.versionId().eq(String.valueOf(versionId)))
                    .execute();

            return null;
        });
    }
}

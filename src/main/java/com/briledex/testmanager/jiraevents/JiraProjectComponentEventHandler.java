/*
 * Clears the component reference on test cases when a Jira project component is deleted. The
 * handler registers with the event publisher after Spring builds it and unregisters on shutdown.
 * Its single listener runs one update statement per event.
 */
package com.briledex.testmanager.jiraevents;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.bc.project.component.ProjectComponentDeletedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JiraProjectComponentEventHandler implements InitializingBean, DisposableBean {

    private EventPublisher eventPublisher;
    private DatabaseAccessor databaseAccessor;

    @Autowired
    public JiraProjectComponentEventHandler(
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
    public void onComponentDeletedEvent(ProjectComponentDeletedEvent projectComponentDeletedEvent) {
        deleteComponentLinkOnTestCases(projectComponentDeletedEvent.getId());
    }

    /**
     * Test cases store the component id as text, so the numeric id is converted with
     * String.valueOf before matching; for example, 10200 matches "10200". Matching rows get a null
     * component, and when no test case uses the component nothing changes.
     */
    private void deleteComponentLinkOnTestCases(long componentId) {
        databaseAccessor.run(connection -> {
            connection.update(TQLTables.TEST_CASE)
                    .set(TQLTables.TEST_CASE.componentId(), (String) null)
                    .where(TQLTables.TEST_CASE.componentId().eq(String.valueOf(componentId)))
                    .execute();

            return null;
        });
    }
}

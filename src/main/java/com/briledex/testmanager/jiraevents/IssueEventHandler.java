/*
 * Keeps test management data consistent when a Jira issue is deleted. The handler subscribes to
 * Jira events once Spring has built it and unsubscribes on shutdown, and only the issue-deleted
 * event type triggers work. It first lowers the stored issue counts on test run items and test
 * runs by the number of the issue's trace links on their last test results. Only then does it
 * delete every trace link that names the issue, because the counts are derived from those links
 * and would read as zero after deletion.
 */
package com.briledex.testmanager.jiraevents;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN_ITEM;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.sql.SQLQuery;

import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueEventHandler implements InitializingBean, DisposableBean {

    private EventPublisher eventPublisher;
    private DatabaseAccessor databaseAccessor;

    @Autowired
    public IssueEventHandler(
            @ComponentImport EventPublisher eventPublisher,
            DatabaseAccessor databaseAccessor) {
        this.eventPublisher = eventPublisher;
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * Registering with the event publisher is what makes onIssueEvent receive events; destroy
     * undoes it.
     */
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        Long eventTypeId = issueEvent.getEventTypeId();
        Issue issue = issueEvent.getIssue();

        // Other issue events, such as updates, are ignored. The numeric issue id is passed as a
        // string because trace links store it that way.
        if (eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {
            deleteTraceLinksForIssueId(issue.getId().toString());
        }
    }

    private void deleteTraceLinksForIssueId(String issueId) {
        // Must come before the delete below, since the counting queries join on the trace links
        // that it removes.
        decreaseUnnormalizedIssuesCount(issueId);

        databaseAccessor.run(connection -> {
            // Removes links on every test result, not only last results, so links on older results
            // go as well.
            connection.delete(TQLTables.TRACE_LINK)
                    .where(TQLTables.TRACE_LINK.issueId().eq(issueId))
                    .execute();

            return null;
        });
    }

    private void decreaseUnnormalizedIssuesCount(String issueId) {
        // Items and runs are adjusted independently; each query and each update runs in its own
        // databaseAccessor.run call.
        decreaseTestRunItemsIssuesCount(issueId);
        decreaseTestRunsIssuesCount(issueId);

    }

    private void decreaseTestRunsIssuesCount(String issueId) {
        List<Tuple> testRuns = loadTestRunsWithLinksToIssue(issueId);

        testRuns.forEach(testRun -> updateTestRunIssuesCount(testRun));
    }

    private void decreaseTestRunItemsIssuesCount(String issueId) {
        List<Tuple> testRunItems = loadTestRunItemsWithLinksToIssue(issueId);

        testRunItems.forEach(testRunItem -> updateTestRunItemIssuesCount(testRunItem));
    }

    /**
     * Subtracts the per-run link count from the stored count in SQL. For example, a count of 5
     * with 2 matching links becomes 3.
     */
    private void updateTestRunIssuesCount(Tuple testRun) {
        databaseAccessor.run(connection -> {
            connection.update(TQLTables.TEST_RUN)
                    .set((Path<Integer>) TQLTables.TEST_RUN.issueCount(), TQLTables.TEST_RUN.issueCount().subtract((Long) testRun.get(TRACE_LINK.id().count())).intValue())
                    .where(TQLTables.TEST_RUN.id().eq(testRun.get(TEST_RUN.id())))
                    .execute();

            return null;
        });
    }

    private List<Tuple> loadTestRunsWithLinksToIssue(String issueId) {
        return databaseAccessor.run(connection -> {
            // Groups by run id to count the issue's links per run, on last results only as the
            // stored count does. Runs with no link to the issue are absent and keep their count.
            List<Tuple> testRuns = ((SQLQuery<Tuple>) connection.select(TEST_RUN.id(), TRACE_LINK.id().count())
                    .from(TEST_RESULT)
                    .innerJoin(TEST_RESULT.testRun(), TEST_RUN)
                    .innerJoin(TRACE_LINK)
                    .on(TEST_RESULT.id().eq(TRACE_LINK.testResultId()))
                    .where(TRACE_LINK.issueId().eq(issueId).and(TEST_RESULT.lastTestResult().isTrue()))
                    .groupBy(TEST_RUN.id()))
                    .fetch();

            return testRuns;
        });
    }

    /**
     * Applies the same subtraction to each test run item, keyed by the item id from the grouped
     * query row.
     */
    private void updateTestRunItemIssuesCount(Tuple testRunItem) {
        databaseAccessor.run(connection -> {
            connection.update(TEST_RUN_ITEM)
                    .set((Path<Integer>) TQLTables.TEST_RUN_ITEM.issueCount(), TQLTables.TEST_RUN_ITEM.issueCount().subtract((Long) testRunItem.get(TRACE_LINK.id().count())).intValue())
                    .where(TQLTables.TEST_RUN_ITEM.id().eq(testRunItem.get(TQLTables.TEST_RUN_ITEM.id())))
                    .execute();

            return null;
        });
    }

    /**
     * Counts the issue's links per test run item on last test results only. Items with no such
     * link are not returned, so their counts stay unchanged.
     */
    private List<Tuple> loadTestRunItemsWithLinksToIssue(String issueId) {
        return databaseAccessor.run(connection -> {
            List<Tuple> testRunItems = ((SQLQuery<Tuple>) connection.select(TEST_RUN_ITEM.id(), TRACE_LINK.id().count())
                    .from(TEST_RESULT)
                    .innerJoin(TEST_RESULT.testRunItem(), TEST_RUN_ITEM)
                    .innerJoin(TRACE_LINK)
                    .on(TEST_RESULT.id().eq(TRACE_LINK.testResultId()))
                    .where(TRACE_LINK.issueId().eq(issueId).and(TEST_RESULT.lastTestResult().isTrue()))
                    .groupBy(TEST_RUN_ITEM.id()))
                    .fetch();

            return testRunItems;
        });
    }
}

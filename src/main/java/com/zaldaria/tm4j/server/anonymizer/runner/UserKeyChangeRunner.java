/*
 * Moves every stored reference from one user key to another, one group of tables at a time, and
 * reports the outcome as a single Jira service result. The static run method wraps the two keys in
 * a PropertyChangeParameter, builds a runner around it and calls the thirteen private step methods
 * in one fluent chain. Each step passes the same database accessor and key pair to one static
 * handler. It then folds the error collection that handler returns into the runner's own
 * collection. That collection is the only state that changes, and result turns it into the
 * returned outcome once all steps have run.
 */
package com.zaldaria.tm4j.server.anonymizer.runner;

import com.zaldaria.tm4j.server.anonymizer.entity.AttachmentHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.ChangeHistoryHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.ChangeHistoryItemHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.CommentHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.CustomFieldValueHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.FolderHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.PermissionHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.SavedFilterHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.SavedReportHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.TestCaseHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.TestCycleHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.TestPlanHandler;
import com.zaldaria.tm4j.server.anonymizer.entity.TestResultHandler;
import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

/**
 * Applies one source-to-target user key change across every table handler and gathers all their
 * errors into one result.
 */
public class UserKeyChangeRunner {

	/**
	 * Passed unchanged to every handler; the runner itself issues no queries.
	 */
	private final DatabaseAccessor databaseAccessor;
    /**
     * Holds the source and target keys, and one instance is shared by all thirteen handlers of a
     * run.
     */
    private final PropertyChangeParameter propertyChangeParameter;
    /**
     * Grows as each step adds its handler's messages, and only result reads it.
     */
    private final ErrorCollection errorCollection;

    /**
     * Private, so run is the only way in: each instance serves one key pair and starts with a
     * fresh, empty error collection.
     */
    private UserKeyChangeRunner(final DatabaseAccessor databaseAccessor,
                                final PropertyChangeParameter propertyChangeParameter) {
        this.databaseAccessor = databaseAccessor;
        this.propertyChangeParameter = propertyChangeParameter;
        // Created per instance, so two calls to run never see each other's errors.
        this.errorCollection = new SimpleErrorCollection();
    }

    private UserKeyChangeRunner testCase() {
        // Messages are added, not replaced, so errors from every step survive to the result.
        this.errorCollection.addErrorCollection(TestCaseHandler.execute(databaseAccessor, propertyChangeParameter));
        // Returning the same runner lets run chain the steps, and every step method follows this
        // pattern with a different handler.
        return this;
    }

    private UserKeyChangeRunner testCycle() {
        this.errorCollection.addErrorCollection(TestCycleHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner testPlan() {
        this.errorCollection.addErrorCollection(TestPlanHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner folder() {
        this.errorCollection.addErrorCollection(FolderHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner attachment() {
        this.errorCollection.addErrorCollection(AttachmentHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner customFieldValue() {
        this.errorCollection.addErrorCollection(CustomFieldValueHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner testResult() {
        this.errorCollection.addErrorCollection(TestResultHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner changeHistory() {
        this.errorCollection.addErrorCollection(ChangeHistoryHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner permission() {
        this.errorCollection.addErrorCollection(PermissionHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner comment() {
        this.errorCollection.addErrorCollection(CommentHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner savedFilter() {
        this.errorCollection.addErrorCollection(SavedFilterHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner savedReport() {
        this.errorCollection.addErrorCollection(SavedReportHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    private UserKeyChangeRunner changeHistoryItem() {
        // Runs after changeHistory in the chain, so both history handlers get the same key pair
        // and their errors land in the same collection.
        this.errorCollection.addErrorCollection(ChangeHistoryItemHandler.execute(databaseAccessor, propertyChangeParameter));
        return this;
    }

    /**
     * Reflects the merged errors of every step called before it.
     */
    public ServiceResult result() {
        // When nothing has been collected, as when no handler reports a problem, the outcome is
        // valid. A single message from any step makes the whole run invalid, even if the other
        // twelve steps succeeded.
        return ServiceOutcomeImpl.from(this.errorCollection);
    }

    /**
     * Each step is called even after an earlier one reported errors, because failures come back as
     * returned collections. The chain stops early only if a handler throws.
     */
    public static ServiceResult run(final DatabaseAccessor databaseAccessor, final String sourceChangeParameter, final String targetChangeParameter) {
        // The two strings are wrapped as given, with no check here, so a null or identical pair
        // reaches every handler unchanged.
        PropertyChangeParameter propertyChangeParameter = new PropertyChangeParameter(sourceChangeParameter, targetChangeParameter);
        UserKeyChangeRunner tm4jUserKeyChangeHandler = new UserKeyChangeRunner(databaseAccessor, propertyChangeParameter);
        // The order below is fixed. result() must come last so it sees the errors of all thirteen
        // steps.
        return tm4jUserKeyChangeHandler
            .testCase()
            .testCycle()
            .testPlan()
            .folder()
            .attachment()
            .customFieldValue()
            .testResult()
            .changeHistory()
            .permission()
            .comment()
            .savedFilter()
            .savedReport()
            .changeHistoryItem()
            .result();

    }
}

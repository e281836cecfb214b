/*
 * Base for report filters over test results. A subclass's query runs an Active Objects lookup for
 * one report scope and stores the rows it finds, and every other method here works on that stored
 * list through getTestResults. The collector methods gather the distinct values present in the
 * rows, such as user keys, folder IDs or linked issue IDs, so a report can build its groups. The
 * filterBy methods then pick the rows that share one of those values. query must run first,
 * because getTestResults returns whatever the last query stored.
 */
package com.briledex.testmanager.service.report.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.briledex.testmanager.model.activeobjects.FolderEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.report.FilterParameter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TestResultFilter {

    /**
     * Runs the lookup for one scope and keeps its rows; in the shown subclasses the returned list
     * is the same object that getTestResults later hands back.
     */
    public abstract List<TestResultEntity> query(ActiveObjects ao, FilterParameter param);

    /**
     * Package-private hook that gives the rows from the last query call. The shown subclasses hold
     * null here until query has run, so every collector and one-argument filter needs query called
     * first.
     */
    abstract List<TestResultEntity> getTestResults();

    /**
     * Distinct user keys across the rows. Rows without a user key are skipped, so the set holds no
     * null: keys a, a and null give {a}.
     */
    public HashSet<String> getUserKeys() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<String> userKeys = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            if (testResult.getUserKey() == null) {
                continue;
            }
            userKeys.add(testResult.getUserKey());
        }
        return userKeys;
    }

    /**
     * Reads the component ID from each row's test case and skips null IDs. getTestCase is
     * dereferenced without a check, so each row needs a test case.
     */
    public HashSet<String> getComponentIds() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<String> componentIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            if (testResult.getTestCase().getComponentId() == null) {
                continue;
            }
            componentIds.add(testResult.getTestCase().getComponentId());
        }
        return componentIds;
    }

    /**
     * Folder IDs of the test cases. Test cases with no folder add nothing, so folderless rows show
     * up only through filterByFolder(null).
     */
    public HashSet<Integer> getFolderIds() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<Integer> folderIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            if (testResult.getTestCase().getFolder() == null) {
                continue;
            }
            folderIds.add(testResult.getTestCase().getFolder().getID());
        }
        return folderIds;
    }

    /**
     * Collects issue links held on the test cases, not on the results; getIssueIds reads the links
     * on results and script results instead.
     */
    public HashSet<String> getCoveredIssueIds() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<String> issueIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            for (IssueLinkEntity issueLinkEntity : testResult.getTestCase().getIssueLinks()) {
                issueIds.add(issueLinkEntity.getIssueId());
            }
        }
        return issueIds;
    }

    /**
     * Priority IDs of the test cases, skipping test cases that have no priority.
     */
    public HashSet<Integer> getPriorityIds() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<Integer> priorityIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            if (testResult.getTestCase().getPriority() == null) {
                continue;
            }
            priorityIds.add(testResult.getTestCase().getPriority().getID());
        }
        return priorityIds;
    }

    /**
     * Environment is read from the result itself, not from its test case, and results with no
     * environment are skipped.
     */
    public HashSet<Integer> getEnvironmentIds() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<Integer> environmentIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            if (testResult.getEnvironment() == null) {
                continue;
            }
            environmentIds.add(testResult.getEnvironment().getID());
        }
        return environmentIds;
    }

    /**
     * Label names of the test cases; duplicate names across rows collapse into one entry.
     */
    public HashSet<String> getLabels() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<String> labels = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            for (LabelEntity issueLinkEntity : testResult.getTestCase().getLabels()) {
                labels.add(issueLinkEntity.getName());
            }
        }
        return labels;
    }

    /**
     * Typed HashSet<?>, but it holds the Integer ID of each row's test run, read without a null
     * check on the run.
     */
    public HashSet<?> getTestRunIds() {
        List<TestResultEntity> testResults = getTestResults();
        HashSet<Integer> testRunIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            testRunIds.add(testResult.getTestRun().getID());
        }
        return testRunIds;
    }

    /**
     * Keeps the statuses that count as still open and returns their IDs. Both steps are lazy Guava
     * views over allStatuses, so the predicate runs again each time the result is iterated, and
     * later changes to the list show through.
     */
    public Collection<Integer> getRemainingStatusIds(List<OptionValueEntity> allStatuses) {
        Collection<OptionValueEntity> remainingStatuses = Collections2.filter(allStatuses, new Predicate<OptionValueEntity>() {
            @Override
            public boolean apply(OptionValueEntity input) {
                // A status needs a non-null i18n key and must either be the default or be named
                // exactly "In Progress". The name check is case-sensitive, and a default status
                // with a null key is dropped.
                return input.getI18nKey() != null && (input.getIsDefault() || input.getName().equals("In Progress"));
            }
        });

        return Collections2.transform(remainingStatuses, new Function<OptionValueEntity, Integer>() {
            @Override
            public Integer apply(OptionValueEntity input) {
                return input.getID();
            }
        });
    }

    /**
     * Live view of the rows whose status ID equals id. The status is dereferenced unchecked, so
     * every row must have one.
     */
    public Collection<TestResultEntity> filterByStatus(final int id) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return input.getTestResultStatus().getID() == id;
            }
        });
    }

    /**
     * Same test as the one-argument form, but over a collection the caller supplies, so it can be
     * chained after another filterBy result.
     */
    public Collection<TestResultEntity> filterByStatus(Collection<TestResultEntity> testResults, final int id) {
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return input.getTestResultStatus().getID() == id;
            }
        });
    }

    /**
     * A null userKey selects the rows with no user, so unassigned results form their own group.
     * Otherwise keys are compared with equals.
     */
    public Collection<TestResultEntity> filterByUserKey(final String userKey) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return userKey == null ? input.getUserKey() == null : userKey.equals(input.getUserKey());
            }
        });
    }

    /**
     * Keeps the rows whose status ID is in remainingStatusIds, such as the IDs from
     * getRemainingStatusIds. contains runs once per row on every iteration of the view.
     */
    public Collection<TestResultEntity> filterByStatuses(final Collection<Integer> remainingStatusIds) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return remainingStatusIds.contains(input.getTestResultStatus().getID());
            }
        });
    }

    /**
     * Chained form of the status-set filter, applied to a collection the caller supplies.
     */
    public Collection<TestResultEntity> filterByStatuses(Collection<TestResultEntity> testResults, final Collection<Integer> remainingStatusIds) {
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return remainingStatusIds.contains(input.getTestResultStatus().getID());
            }
        });
    }

    /**
     * Both tests must pass: the user match, with the same null rule as filterByUserKey, and then
     * membership of the status ID in the set.
     */
    public Collection<TestResultEntity> filterByStatusesAndUserKey(final Collection<Integer> remainingStatusIds, final String userKey) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return (userKey == null ? input.getUserKey() == null : userKey.equals(input.getUserKey()))
                        && remainingStatusIds.contains(input.getTestResultStatus().getID());

            }
        });
    }

    /**
     * A null componentId matches only test cases without a component; otherwise the IDs are
     * compared with equals.
     */
    public Collection<TestResultEntity> filterByComponent(final String  componentId) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                return componentId == null ? input.getTestCase().getComponentId() == null
                        : componentId.equals(input.getTestCase().getComponentId());
            }
        });
    }

    /**
     * A null folderId matches only rows whose test case has no folder. A non-null ID matches only
     * the same folder ID: for folderId 7, a row in folder 7 passes and a folderless row does not.
     */
    public Collection<TestResultEntity> filterByFolder(final Integer folderId) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                FolderEntity folder = input.getTestCase().getFolder();
                if (folder == null) {
                    return folderId == null;
                }

                return folderId == null ? false : folderId.equals(folder.getID());
            }
        });
    }

    /**
     * A test case with no links passes only when issueId is null. Otherwise a row passes if any
     * link has that issue ID, so a row linked to issues A and B appears under both A and B.
     */
    public Collection<TestResultEntity> filterByCoveredIssue(final String issueId) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                IssueLinkEntity[] issueLinks = input.getTestCase().getIssueLinks();
                if (issueLinks.length == 0) {
                    return issueId == null;
                }
                if (issueId == null) {
                    return false;
                }

                for (IssueLinkEntity issueLinkEntity : issueLinks) {
                    if (issueId.equals(issueLinkEntity.getIssueId())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Same null rule as filterByFolder, applied to the test case priority.
     */
    public Collection<TestResultEntity> filterByPriorityId(final Integer priorityId) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                OptionValueEntity priority = input.getTestCase().getPriority();
                if (priority == null) {
                    return priorityId == null;
                }

                return priorityId == null ? false : priorityId.equals(priority.getID());
            }
        });
    }

    /**
     * Same null rule, but the environment comes from the result rather than from its test case.
     */
    public Collection<TestResultEntity> filterByEnvironmentId(final Integer environmentId) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                OptionValueEntity environment = input.getEnvironment();
                if (environment == null) {
                    return environmentId == null;
                }

                return environmentId == null ? false : environmentId.equals(environment.getID());
            }
        });
    }

    /**
     * A test case without labels passes only for a null label. Otherwise a row passes when any of
     * its label names equals label, so a row with labels x and y is counted under each.
     */
    public Collection<TestResultEntity> filterByLabel(final String label) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                LabelEntity[] labelEntities = input.getTestCase().getLabels();
                if (labelEntities.length == 0) {
                    return label == null;
                }
                if (label == null) {
                    return false;
                }

                for (LabelEntity labelEntity : labelEntities) {
                    if (label.equals(labelEntity.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Null testRunId matches rows with no test run; otherwise the run IDs must be equal.
     */
    public Collection<TestResultEntity> filterByTestRun(final Integer testRunId) {
        List<TestResultEntity> testResults = getTestResults();
        return Collections2.filter(testResults, new Predicate<TestResultEntity>() {
            @Override
            public boolean apply(TestResultEntity input) {
                TestRunEntity testRun = input.getTestRun();
                if (testRun == null) {
                    return testRunId == null;
                }

                return testRunId == null ? false : testRunId.equals(testRun.getID());
            }
        });
    }

    /**
     * Counts distinct issue IDs, so an issue linked from two results, or from a result and one of
     * its scripts, counts once.
     */
    public int getIssueCount(Collection<TestResultEntity> testResults) {
        return getIssueIds(testResults).size();
    }

    /**
     * Return all issue ids from the test results. Includes any issue linked to
     * the test result and also those linked to a test script inside of the test
     * result.
     *
     * @param testResults which will be searched for linked issues
     * @return set of issue ids (possibly empty) but never null
     */
    public Set<String> getIssueIds(Collection<TestResultEntity> testResults) {
        HashSet<String> issueIds = new HashSet<>();
        for (TestResultEntity testResult : testResults) {
            for (IssueLinkEntity issueLinkEntity : testResult.getIssueLinks()) {
                issueIds.add(issueLinkEntity.getIssueId());
            }

            for (TestScriptResultEntity testScriptResultEntity : testResult.getTestScriptResults()) {
                for (IssueLinkEntity issueLinkEntity : testScriptResultEntity.getIssueLinks()) {
                    issueIds.add(issueLinkEntity.getIssueId());
                }
            }
        }
        return issueIds;
    }
}

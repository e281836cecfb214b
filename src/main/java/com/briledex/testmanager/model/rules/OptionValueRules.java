/*
 * Builds deletion rules for option values: environments, iterations, and the statuses and
 * priorities of test cases, plans, runs and results. It also copies option values into a project.
 * Each factory returns an anonymous subclass: apply reports whether the option may be removed, and
 * migrate moves the rows that reference it onto a replacement option. When a factory gets a
 * replacement id, apply always passes and migrate does the moving. Without an id, apply passes
 * only when no row still points at the option, and migrate does nothing. The clone helpers create
 * project-scoped copies and return a map from each source id to its new copy.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.NotFoundException;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.java.ao.Query;

public abstract class OptionValueRules {

    /**
     * Private, so only the anonymous subclasses built by the static factories below can extend
     * this class.
     */
    private OptionValueRules() {

    }

    /**
     * Returns true when the option may be deleted. Each factory decides either by counting rows
     * that still reference the option's ID or by whether a replacement id was given.
     */
    public abstract boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity);

    /**
     * Reassigns rows that reference the option to another option. Implementations without a
     * replacement return without touching the database.
     */
    public abstract void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity);

    public static OptionValueRules createDeleteEnvironmentRule() {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                // Passes only when no test result uses this option as its environment. There is no
                // replacement to move to, so any use blocks deletion.
                return ao.count(TestResultEntity.class, Query.select()
                        .where("ENVIRONMENT_ID = ?", optionValueEntity.getID())) == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                // nothing to migrate
            }
        };
    }

    public static OptionValueRules createDeleteIterationRule() {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                // An iteration option is referenced from two places: test runs through
                // ITERATION_ID and test results through SPRINT_ID. Both counts must be zero. The
                // && short-circuits, so the second count runs only when the first is zero.
                return ao.count(TestRunEntity.class, Query.select()
                        .where("ITERATION_ID = ?", optionValueEntity.getID())) == 0
                        && ao.count(TestResultEntity.class, Query.select()
                        .where("SPRINT_ID = ?", optionValueEntity.getID())) == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                // nothing to migrate
            }
        };
    }

    public static OptionValueRules createDeleteTestCaseStatusRule(Integer moveToStatusId) {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                // A replacement id means the referencing test cases will be moved in migrate, so
                // deletion is allowed even while the status is in use.
                if (moveToStatusId != null) {
                    return true;
                }

                return ao.count(TestCaseEntity.class, Query.select()
                        .where("STATUS_ID = ?", optionValueEntity.getID())) == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId == null) {
                    return;
                }

                // The replacement is loaded before any row changes, so an unknown id fails with
                // NotFoundException and leaves every test case untouched.
                OptionValueEntity targetOptionValue =
                        ao.get(OptionValueEntity.class, moveToStatusId);
                if (targetOptionValue == null) {
                    throw new NotFoundException("Test case status not found with id " + moveToStatusId);
                }

                // Each matching test case is updated and saved one by one. With no matches the
                // loop does nothing.
                TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class, Query.select()
                        .where("STATUS_ID = ?", optionValueEntity.getID()));
                for (TestCaseEntity testCaseEntity : testCaseEntities) {
                    testCaseEntity.setStatus(targetOptionValue);
                    testCaseEntity.save();
                }
            }
        };
    }

    public static OptionValueRules createDeleteTestCasePriorityRule(Integer moveToPriorityId) {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                // Same pattern as the status rule: a replacement id allows deletion whatever the
                // current usage.
                if (moveToPriorityId != null) {
                    return true;
                }

                return ao.count(TestCaseEntity.class, Query.select()
                        .where("PRIORITY_ID = ?", optionValueEntity.getID())) == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToPriorityId == null) {
                    return;
                }

                OptionValueEntity targetOptionValue =
                        ao.get(OptionValueEntity.class, moveToPriorityId);
                if (targetOptionValue == null) {
                    throw new NotFoundException("Test case priority not found with id " + moveToPriorityId);
                }

                TestCaseEntity[] testCaseEntities = ao.find(TestCaseEntity.class, Query.select()
                        .where("PRIORITY_ID = ?", optionValueEntity.getID()));
                for (TestCaseEntity testCaseEntity : testCaseEntities) {
                    testCaseEntity.setPriority(targetOptionValue);
                    testCaseEntity.save();
                }

                // When the priority being deleted is the default, the default flag passes to the
                // replacement. The row re-read here has the id that ao.get just returned, so the
                // lookup yields that row.
                if (optionValueEntity.getIsDefault()) {
                    OptionValueEntity optionValueEntity1 = ao.find(OptionValueEntity.class,
                            Query.select().where("ID = ?", moveToPriorityId))[0];
                    optionValueEntity1.setIsDefault(true);
                    optionValueEntity1.save();
                }
            }
        };
    }

    public static OptionValueRules createDeleteTestPlanStatusRule(Integer moveToStatusId) {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId != null) {
                    return true;
                }

                // Test plans reference their status through STATUS_ID. Without a replacement, any
                // such plan blocks deletion.
                return ao.count(TestPlanEntity.class, Query.select()
                        .where("STATUS_ID = ?", optionValueEntity.getID())) == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId == null) {
                    return;
                }

                OptionValueEntity targetOptionValue =
                        ao.get(OptionValueEntity.class, moveToStatusId);
                if (targetOptionValue == null) {
                    throw new NotFoundException("Test plan status not found with id " + moveToStatusId);
                }

                TestPlanEntity[] testPlanEntities = ao.find(TestPlanEntity.class, Query.select()
                        .where("STATUS_ID = ?", optionValueEntity.getID()));
                for (TestPlanEntity testPlanEntity : testPlanEntities) {
                    testPlanEntity.setStatus(targetOptionValue);
                    testPlanEntity.save();
                }
            }
        };
    }

    public static OptionValueRules createDeleteTestRunStatusRule(Integer moveToStatusId) {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId != null) {
                    return true;
                }

                // Test runs keep their status in TEST_RUN_STATUS_ID rather than STATUS_ID.
                return ao.count(TestRunEntity.class, Query.select()
                        .where("TEST_RUN_STATUS_ID = ?", optionValueEntity.getID())) == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId == null) {
                    return;
                }

                OptionValueEntity targetOptionValue =
                        ao.get(OptionValueEntity.class, moveToStatusId);
                if (targetOptionValue == null) {
                    throw new NotFoundException("Test run status not found with id " + moveToStatusId);
                }

                TestRunEntity[] testRunEntities = ao.find(TestRunEntity.class, Query.select()
                        .where("TEST_RUN_STATUS_ID = ?", optionValueEntity.getID()));
                for (TestRunEntity testRunEntity : testRunEntities) {
                    testRunEntity.setStatus(targetOptionValue);
                    testRunEntity.save();
                }
            }
        };
    }

    public static OptionValueRules createDeleteTestResultStatusRule(Integer moveToStatusId) {
        return new OptionValueRules() {
            @Override
            public boolean apply(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId != null) {
                    return true;
                }

                // Test results and test script results reference the status through the same
                // column name, and deletion needs the sum to be zero. For example, 0 results and 3
                // script results give 3, which blocks it.
                int testResultCount = ao.count(TestResultEntity.class, Query.select()
                        .where("TEST_RESULT_STATUS_ID = ?", optionValueEntity.getID()));
                int testScriptResultCount = ao.count(TestScriptResultEntity.class, Query.select()
                        .where("TEST_RESULT_STATUS_ID = ?", optionValueEntity.getID()));

                return testResultCount + testScriptResultCount == 0;
            }

            @Override
            public void migrate(ActiveObjects ao, OptionValueEntity optionValueEntity) {
                if (moveToStatusId == null) {
                    return;
                }

                OptionValueEntity targetOptionValue =
                        ao.get(OptionValueEntity.class, moveToStatusId);
                if (targetOptionValue == null) {
                    throw new NotFoundException("Test result status not found with id " + moveToStatusId);
                }

                // Results are moved before script results, and only results lead to a refresh of
                // their test runs.
                migrateTestResults(ao, optionValueEntity, targetOptionValue);
                migrateTestScriptResults(ao, optionValueEntity, targetOptionValue);
            }

            private void migrateTestScriptResults(ActiveObjects ao, OptionValueEntity optionValueEntity,
                                                  OptionValueEntity targetOptionValue) {
                // Only the ID column is selected. The entities are then changed through their
                // setters and saved.
                TestScriptResultEntity[] testScriptResultEntities = ao.find(TestScriptResultEntity.class,
                        Query.select("ID").where("TEST_RESULT_STATUS_ID = ?", optionValueEntity.getID())
                );
                for (TestScriptResultEntity testScriptResultEntity : testScriptResultEntities) {
                    testScriptResultEntity.setTestResultStatus(targetOptionValue);
                    testScriptResultEntity.save();
                }
            }

            private void migrateTestResults(ActiveObjects ao, OptionValueEntity optionValueEntity,
                                            OptionValueEntity targetOptionValue) {
                TestResultEntity[] testResultEntities = ao.find(TestResultEntity.class,
                        Query.select("ID").where("TEST_RESULT_STATUS_ID = ?", optionValueEntity.getID())
                );

                // The affected test runs are collected before any result is updated. The join
                // filters on the old status, so it would find nothing once the results point at
                // the replacement.
                ArrayList<TestRunEntity> testRuns = getDistinctTestRuns(ao, optionValueEntity);

                for (TestResultEntity testResultEntity : testResultEntities) {
                    testResultEntity.setTestResultStatus(targetOptionValue);
                    testResultEntity.save();
                }

                // Runs are refreshed after all results are saved, so each run's recomputed status
                // sees the new result statuses.
                updateTestRuns(testRuns, ao);
            }

            private ArrayList<TestRunEntity> getDistinctTestRuns(ActiveObjects ao,
                                                                 OptionValueEntity optionValueEntity) {
                // A run with several results in this status appears once per result in the join.
                // QueryUtils.getDistinctById reduces the list to one entry per run ID, so three
                // matching results on run 7 give a single run 7.
                return QueryUtils.getDistinctById(ao.find(TestRunEntity.class,
                        Query.select("ID")
                                .alias(TestRunEntity.class, "testRun")
                                .alias(TestResultEntity.class, "testResult")
                                .join(TestResultEntity.class, "testRun.ID = testResult.TEST_RUN_ID")
                                .where("testResult.TEST_RESULT_STATUS_ID = ?", optionValueEntity.getID())
                ));
            }

            private void updateTestRuns(ArrayList<TestRunEntity> testRuns, ActiveObjects ao) {
                // One TestRunRules instance is shared across all runs, and each run is passed to
                // updateUnnormalizedStatus in list order.
                TestRunRules testRunRules = new TestRunRules(ao);
                for (TestRunEntity testRun : testRuns) {
                    testRunRules.updateUnnormalizedStatus(testRun);
                }
            }
        };
    }

    /**
     * Creates one new project-scoped option per input option and saves it at once. It copies
     * group, name, color, description, i18n key, index and the default flag. The returned map is
     * keyed by the source option's ID, so callers can translate old references to the new copies.
     * An empty array yields an empty map. A source ID listed twice produces two rows, and the map
     * keeps the later one.
     */
    public static HashMap<Integer, OptionValueEntity> cloneOptionValuesToProject(
            ActiveObjects ao,
            Integer projectId,
            OptionValueEntity[] optionValueEntities) {

        HashMap<Integer, OptionValueEntity> defaultToCustomId = new HashMap<>();

        for (OptionValueEntity defaultOptionValueEntity : optionValueEntities) {
            OptionValueEntity optionValueEntity = ao.create(OptionValueEntity.class);
            optionValueEntity.setProjectId(projectId);
            optionValueEntity.setGroup(defaultOptionValueEntity.getGroup());
            optionValueEntity.setName(defaultOptionValueEntity.getName());
            optionValueEntity.setColor(defaultOptionValueEntity.getColor());
            optionValueEntity.setDescription(defaultOptionValueEntity.getDescription());
            optionValueEntity.setI18nKey(defaultOptionValueEntity.getI18nKey());
            optionValueEntity.setIndex(defaultOptionValueEntity.getIndex());
            optionValueEntity.setIsDefault(defaultOptionValueEntity.getIsDefault());

            optionValueEntity.save();

            defaultToCustomId.put(defaultOptionValueEntity.getID(), optionValueEntity);
        }

        return defaultToCustomId;
    }

    public static HashMap<Integer, OptionValueEntity> cloneDefaultOptionValuesToProject(
            ActiveObjects ao,
            Integer projectId,
            OptionValueEntity.Group group) {

        // Global default options are the ones in the requested group that have no PROJECT_ID.
        // These are the ones copied into the project.
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class,
                Query.select().where("GROUP = ? AND PROJECT_ID IS NULL", group)
        );

        return cloneOptionValuesToProject(ao, projectId, optionValueEntities);
    }

}

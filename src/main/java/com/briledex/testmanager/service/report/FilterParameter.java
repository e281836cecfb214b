/*
 * Holds a report filter (a target value, a date range and optional user, status, environment and
 * last-result flags) and turns it into SQL conditions on an ActiveObjects Query. The chosen Type
 * sets the aliases and joins and names the id column that the value is matched against. All Types
 * then use the shared addWhereClause builder for the other conditions. For FOLDER filters,
 * checkListValue must first turn the folder id into a list of folder ids. setType must be called
 * before the one-argument addWhereClause.
 */
package com.briledex.testmanager.service.report;

import com.google.common.collect.Lists;
import com.briledex.testmanager.dao.FolderTreeDAO;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public class FilterParameter
{

    public List<Integer> getValueList()
    {
        return valueList;
    }

    public void setLastTestResult(boolean lastTestResult)
    {
        this.lastTestResult = lastTestResult;
    }

    /**
     * Each constant states which entity its filter value refers to, and how to join test results
     * to that entity.
     */
    public enum Type
    {

        /**
         * Adds no aliases, joins or conditions, so every filter field, dates included, is ignored
         * for this type.
         */
        ISSUE_SAVED_FILTER(null, null, null)
                {
                    @Override
                    Query instrumentQuery(Query query, FilterParameter filterParameter)
                    {
                        return query;
                    }
                },
        TEST_RUN("testRun", TestRunEntity.class, Integer.class)
                {
                    @Override
                    Query instrumentQuery(Query query, FilterParameter filterParameter)
                    {
                        query = QueryUtils.addAlias(query, TestResultEntity.class, "testResult");
                        query = QueryUtils.addAlias(query, TestRunItemEntity.class, "testRunItem");
                        query = QueryUtils.addJoin(query, TestRunItemEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID");
                        // getFields returns plain strings, so this matches only the exact name
                        // TEST_RUN_ITEM_ID. A prefixed name such as testResult.TEST_RUN_ITEM_ID
                        // does not turn on ordering.
                        if (Lists.newArrayList(query.getFields()).contains("TEST_RUN_ITEM_ID"))
                        {
                            query = new SteroidedQuery(query).orderBy("testRunItem.INDEX");
                        }

                        // The value is parsed as an Integer run id. The date, user, status and
                        // environment conditions are added with it.
                        return filterParameter.addWhereClause(query, "testResult.TEST_RUN_ID", true);
                    }
                },
        /**
         * Reaches the plan through trace links on the result's run, so a result matches when its
         * run has a trace link to the requested plan.
         */
        TEST_PLAN("testPlan", TestPlanEntity.class, Integer.class)
                {
                    @Override
                    Query instrumentQuery(Query query, FilterParameter filterParameter)
                    {
                        query = QueryUtils.addAlias(query, TestResultEntity.class, "testResult");
                        query = QueryUtils.addAlias(query, TestRunItemEntity.class, "testRunItem");
                        query = QueryUtils.addAlias(query, TestRunEntity.class, "testRun");
                        query = QueryUtils.addAlias(query, TraceLinkEntity.class, "traceLink");
                        query = QueryUtils.addJoin(query, TestRunEntity.class, "testResult.TEST_RUN_ID = testRun.ID");
                        query = QueryUtils.addJoin(query, TraceLinkEntity.class, "traceLink.TEST_RUN_ID = testRun.ID");
                        query = QueryUtils.addJoin(query, TestRunItemEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID");
                        if (Lists.newArrayList(query.getFields()).contains("TEST_RUN_ITEM_ID"))
                        {
                            query = new SteroidedQuery(query).orderBy("testRunItem.INDEX");
                        }
                        return filterParameter.addWhereClause(query, "traceLink.TEST_PLAN_ID", true);
                    }
                },
        /**
         * Matches results whose test case sits in any folder in valueList and is not archived, so
         * checkListValue must have filled valueList first.
         */
        FOLDER("testCase", TestCaseEntity.class, Integer.class)
                {
                    @Override
                    Query instrumentQuery(Query query, FilterParameter filterParameter)
                    {
                        query = QueryUtils.addAlias(query, TestResultEntity.class, "testResult");
                        query = QueryUtils.addAlias(query, TestCaseEntity.class, "testCase");
                        query = QueryUtils.addJoin(query, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");
                        boolean wasLastTestResult = false;
                        // lastTestResult is a Boolean, so the null check stops unboxing from
                        // throwing.
                        if (filterParameter.lastTestResult != null && filterParameter.lastTestResult)
                        {
                            // Last result per test case is found by joining on the newest execution date
                            wasLastTestResult = true;
                            // Clearing the flag keeps both addWhereClause calls below from adding
                            // the LAST_TEST_RESULT condition, since the newest-date join does that
                            // filtering instead. The flag is set back just before returning.
                            filterParameter.lastTestResult = false;

                            Query subquery = Query.select("TEST_CASE_ID").from(TestResultEntity.class);
                            subquery = QueryUtils.addAlias(subquery, TestResultEntity.class, "testResult");
                            subquery = QueryUtils.addAlias(subquery, TestCaseEntity.class, "testCase");
                            subquery = QueryUtils.addJoin(subquery, TestCaseEntity.class, "testResult.TEST_CASE_ID = testCase.ID");
                            // lastTestResult is false at this point, so only the date, user,
                            // status and environment conditions reach the subquery.
                            filterParameter.addWhereClause(subquery, null, true);
                            subquery = QueryUtils.addInClause(subquery, "testCase.FOLDER_ID", filterParameter.valueList);
                            subquery = QueryUtils.addWhere(subquery, "testCase.ARCHIVED = ?", new Object[]{false});

                            SteroidedQuery joinQuery = new SteroidedQuery(subquery.group("TEST_CASE_ID"));
                            SteroidedQuery steroidedQuery = new SteroidedQuery(query);
                            steroidedQuery.setMaxField("testResult.EXECUTION_DATE", "MaxDateTime");
                            // Keeps only rows whose test case id and execution date both equal a
                            // row of the grouped subquery, aliased groupedtt. Two results of one
                            // test case that share the newest date would both stay.
                            steroidedQuery.setJoin(joinQuery, "groupedtt", "testResult.TEST_CASE_ID = groupedtt.TEST_CASE_ID", "testResult.EXECUTION_DATE = groupedtt.MaxDateTime");
                            query = steroidedQuery;
                        }

                        Query finalQuery = filterParameter.addWhereClause(query, null, true);
                        finalQuery = QueryUtils.addInClause(finalQuery, "testCase.FOLDER_ID", filterParameter.valueList);
                        finalQuery = QueryUtils.addWhere(finalQuery, "testCase.ARCHIVED = ?", new Object[]{false});
                        filterParameter.lastTestResult = wasLastTestResult;
                        return finalQuery;
                    }
                },
        /**
         * Project version ids are bound as String rather than Integer, because isIntId is false
         * here, which matches the String cast type.
         */
        VERSION("testResult", TestResultEntity.class, String.class)
                {
                    @Override
                    Query instrumentQuery(Query query, FilterParameter filterParameter)
                    {
                        query = QueryUtils.addAlias(query, TestResultEntity.class, "testResult");
                        query = QueryUtils.addAlias(query, TestRunItemEntity.class, "testRunItem");
                        query = QueryUtils.addAlias(query, TestRunEntity.class, "testRun");
                        query = QueryUtils.addJoin(query, TestRunEntity.class, "testResult.TEST_RUN_ID = testRun.ID");
                        query = QueryUtils.addJoin(query, TestRunItemEntity.class, "testResult.TEST_RUN_ITEM_ID = testRunItem.ID");
                        if (Lists.newArrayList(query.getFields()).contains("TEST_RUN_ITEM_ID"))
                        {
                            query = new SteroidedQuery(query).orderBy("testRunItem.INDEX");
                        }
                        return filterParameter.addWhereClause(query, "testRun.PROJECT_VERSION_ID", false);
                    }
                },
        /**
         * Same joins and ordering as VERSION, but the value is parsed as an Integer iteration id
         * on the run.
         */
        ITERATION("testResult",TestResultEntity.class,Integer.class)
                {
                    @Override
                    Query instrumentQuery(Query query,FilterParameter filterParameter)
                    {
                        query = QueryUtils.addAlias(query,TestResultEntity.class,"testResult");
                        query = QueryUtils.addAlias(query,TestRunItemEntity.class,"testRunItem");
                        query = QueryUtils.addAlias(query,TestRunEntity.class,"testRun");
                        query = QueryUtils.addJoin(query,TestRunEntity.class,"testResult.TEST_RUN_ID = testRun.ID");
                        query = QueryUtils.addJoin(query,TestRunItemEntity.class,"testResult.TEST_RUN_ITEM_ID = testRunItem.ID");
                        if (Lists.newArrayList(query.getFields()).contains("TEST_RUN_ITEM_ID"))
                        {
                            query = new SteroidedQuery(query).orderBy("testRunItem.INDEX");
                        }
                        return filterParameter.addWhereClause(query,"testRun.ITERATION_ID",true);
                    }
                };

        private final String alias;
        private final Class<? extends RawEntity<?>> entityClass;
        /**
         * Each constant's cast type matches the isIntId flag it passes: Integer with true and
         * String with false. ISSUE_SAVED_FILTER has none.
         */
        private final Class<?> castType;

        Type(String alias, Class<? extends RawEntity<?>> entityClass, Class<?> castType)
        {
            this.alias = alias;
            this.entityClass = entityClass;
            this.castType = castType;
        }

        /**
         * Gets the query and this filter, adds the type's aliases, joins and conditions, and
         * returns the resulting query, which may be a new wrapper object.
         */
        abstract Query instrumentQuery(Query query, FilterParameter filterParameter);

        public String getAlias()
        {
            return alias;
        }

        public Class<? extends RawEntity<?>> getEntityClass()
        {
            return entityClass;
        }

        public Class<?> getCastType()
        {
            return castType;
        }
    }

    /**
     * Not set by either constructor. It stays null until setType is called, and while it is null
     * checkListValue does nothing.
     */
    private Type type;
    private final String value;
    private final Date startDate;
    private final Date endDate;
    private final Boolean includeSubfolders;
    /**
     * Folder ids used by the FOLDER type. It stays null until checkListValue fills it, and after
     * that it is not recomputed.
     */
    private List<Integer> valueList;
    /**
     * Tri-state: only TRUE adds a condition. FOLDER changes it for a short time while it builds
     * its query.
     */
    private Boolean lastTestResult;
    /**
     * userKey, statusId and environmentId are set only by the eight-argument constructor. When
     * null they add no condition.
     */
    private String userKey;
    private Integer statusId;
    private Integer environmentId;

    public Type getType()
    {
        return type;
    }

    /**
     * For a FOLDER filter, parses value as a folder id: value "12" with includeSubfolders false
     * gives [12], and true asks the DAO for the child folder ids. includeSubfolders must not be
     * null for FOLDER, because it is unboxed. A non-numeric value throws NumberFormatException.
     */
    public void checkListValue(FolderTreeDAO folderTreeDAO)
    {
        if (type != null)
        {
            if (Type.FOLDER.equals(type) && valueList == null)
            {
                Integer folderId = Integer.valueOf(getValue());
                if (includeSubfolders)
                {
                    valueList = folderTreeDAO.getAllChildrenFolderIds(folderId);
                }
                else
                {
                    valueList = new ArrayList<Integer>(Arrays.asList(folderId));
                }
            }
        }
    }

    public FilterParameter(String value, Date startDate, Date endDate, String userKey, Integer statusId, Integer environmentId, Boolean lastTestResult, Boolean includeSubfolders)
    {
        this.value = value;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userKey = userKey;
        this.statusId = statusId;
        this.environmentId = environmentId;
        this.lastTestResult = lastTestResult;
        this.includeSubfolders = includeSubfolders;
    }

    /**
     * Leaves the user, status and environment filters null, so none of those conditions are ever
     * added.
     */
    public FilterParameter(String value, Date startDate, Date endDate, Boolean lastTestResult, Boolean includeSubfolders)
    {
        this.value = value;
        this.startDate = startDate;
        this.endDate = endDate;
        this.lastTestResult = lastTestResult;
        this.includeSubfolders = includeSubfolders;
    }

    public String getValue()
    {
        return value;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public Boolean getLastTestResult()
    {
        return lastTestResult;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    /**
     * Joins the active conditions with AND, one placeholder per parameter in the same order. For
     * example, idField testResult.TEST_RUN_ID, value "7", a start date, userKey "Unassigned" and
     * environmentId -1 give "testResult.TEST_RUN_ID = ? AND testResult.EXECUTION_DATE >= ? AND
     * testResult.USER_KEY IS NULL AND testResult.ENVIRONMENT_ID IS NULL" with params [7,
     * startDate].
     */
    public Query addWhereClause(Query query, String idField, String dateField, String lastTestResultField, boolean isIntId)
    {
        StringBuilder clause = new StringBuilder();
        ArrayList<Object> params = new ArrayList<Object>();
        // A null idField skips matching the value; FOLDER uses this because it matches on
        // valueList instead.
        if (idField != null)
        {
            clause.append(idField).append(" = ?");
            // With isIntId true, a non-numeric value throws NumberFormatException.
            params.add(isIntId ? Integer.valueOf(getValue()) : getValue());
        }

        if (getStartDate() != null)
        {
            appendAndIfNeeded(clause).append(dateField).append(" >= ?");
            params.add(getStartDate());
        }

        if (getEndDate() != null)
        {
            appendAndIfNeeded(clause).append(dateField).append(" <= ?");
            params.add(getEndDate());
        }

        // Null and false add nothing, and the bound parameter is always TRUE.
        if (Boolean.TRUE.equals(getLastTestResult()))
        {
            appendAndIfNeeded(clause).append(lastTestResultField).append(" = ?");
            params.add(getLastTestResult());
        }

        if (userKey != null)
        {
            // The literal "Unassigned" selects results with no user and binds no parameter.
            if ("Unassigned".equals(userKey))
            {
                appendAndIfNeeded(clause).append("testResult.USER_KEY IS NULL");
            }
            else
            {
                appendAndIfNeeded(clause).append("testResult.USER_KEY = ?");
                params.add(userKey);
            }
        }

        if (statusId != null)
        {
            appendAndIfNeeded(clause).append("testResult.TEST_RESULT_STATUS_ID = ?");
            params.add(statusId);
        }

        if (environmentId != null)
        {
            // Any negative id means "no environment". Zero is treated as a real environment id.
            if (environmentId >= 0)
            {
                appendAndIfNeeded(clause).append("testResult.ENVIRONMENT_ID = ?");
                params.add(environmentId);
            }
            else
            {
                appendAndIfNeeded(clause).append("testResult.ENVIRONMENT_ID IS NULL");
            }
        }

        // When no condition applies, the query is returned as it is and where is not called with
        // an empty clause.
        if (clause.length() == 0)
        {
            return query;
        }

        return query.where(clause.toString(), params.toArray());
    }

    /**
     * Fixes the date and last-result columns to testResult.EXECUTION_DATE and
     * testResult.LAST_TEST_RESULT.
     */
    public Query addWhereClause(Query query, String idField, boolean isIntId)
    {
        String dateField = "testResult.EXECUTION_DATE";
        String lastTestResultField = "testResult.LAST_TEST_RESULT";
        return addWhereClause(query, idField, "testResult.EXECUTION_DATE", "testResult.LAST_TEST_RESULT", isIntId);
    }

    /**
     * Hands the work to the current Type, so setType must have been called before this, or it
     * throws NullPointerException.
     */
    public Query addWhereClause(Query query)
    {
        return type.instrumentQuery(query, this);
    }

    /**
     * Adds " AND " only when a condition has already been written, so the clause never begins with
     * a separator.
     */
    private StringBuilder appendAndIfNeeded(StringBuilder clause)
    {
        if (clause.length() > 0)
        {
            return clause.append(" AND ");
        }
        return clause;
    }
}

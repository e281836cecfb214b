/*
 * Works out a test run's status from the statuses of its test results. buildTestResultStatusMap
 * counts the results for each status id. getTestResultStatusesAsJson turns that count map into
 * JSON. getTestRunStatusIdBasedOnTestResultStatuses sorts the counts into the project's Not
 * Executed, Done or In Progress test-run status. setTestResults should be called before either
 * public method; otherwise both work on the empty list made by the constructor.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.HashMultiset;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity.Group;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

public class TestResultStatusRule {
    private ActiveObjects ao;
    private Integer projectId;
    /**
     * Replaced wholesale by setTestResults; each public call reads whatever list is held at that
     * moment.
     */
    private List<TestResultEntity> testResults;


    public TestResultStatusRule(ActiveObjects ao, Integer projectId){
        this.ao = ao;
        this.projectId = projectId;
        this.testResults = new ArrayList<TestResultEntity>();
    }

    /**
     * Each call rebuilds the count map and makes up to three status lookups, so repeated calls
     * query the database again.
     */
    public OptionValueEntity getTestRunStatusIdBasedOnTestResultStatuses(){
        Map<Integer, Integer> testResultStatusMap = buildTestResultStatusMap();

        Integer notExecutedTestResultStatusId = getStatusByName("Not Executed", Group.TEST_RESULT_STATUS).getID();
        Integer inProgressTestResultStatusId = getStatusByName("In Progress", Group.TEST_RESULT_STATUS).getID();

        // A status id that is missing from the map counts as zero.
        Integer notExecutedCount = testResultStatusMap.get(notExecutedTestResultStatusId) == null ? 0 : testResultStatusMap.get(notExecutedTestResultStatusId);
        Integer inProgressCount = testResultStatusMap.get(inProgressTestResultStatusId) == null ? 0 : testResultStatusMap.get(inProgressTestResultStatusId);
        Integer otherCount = sumOtherCount(testResultStatusMap, notExecutedTestResultStatusId, inProgressTestResultStatusId);

        // No results, or only Not Executed ones, give Not Executed. Only results outside both
        // statuses give Done. Anything else gives In Progress: for example 2 Not Executed and 3
        // others fails the first test (other is 3) and the second (not executed is 2).
        if(inProgressCount == 0 && otherCount == 0){
            return getStatusByName("Not Executed", Group.TEST_RUN_STATUS);
        }
        else if(inProgressCount == 0 && notExecutedCount == 0){
            return getStatusByName("Done", Group.TEST_RUN_STATUS);
        }
        else{
            return getStatusByName("In Progress", Group.TEST_RUN_STATUS);
        }
    }

    public void setTestResults(List<TestResultEntity> testResults) {
        this.testResults = testResults;
    }

    /**
     * Gson writes the Integer keys as JSON strings, so counts of 2 for id 4 and 1 for id 7 become
     * {"4":2,"7":1}.
     */
    public String getTestResultStatusesAsJson(){
        return new Gson().toJson(buildTestResultStatusMap(), new TypeToken<Map<Integer, Integer>>(){}.getType());
    }

    private int sumOtherCount(Map<Integer, Integer> testResultStatusMap, Integer notExecutedTestResultStatusId, Integer inProgressTestResultStatusId) {
        int sum = 0;
        for(Integer id : testResultStatusMap.keySet()){
            // The ids are compared with equals, so boxed Integer values above the cache range
            // still match.
            if(!id.equals(notExecutedTestResultStatusId) && !id.equals(inProgressTestResultStatusId)){
                sum += testResultStatusMap.get(id);
            }
        }
        return sum;
    }

    /**
     * A status matches only on group, project and name together. When several rows match, the
     * first one returned is used. When none match, a RuntimeException is thrown and passes out
     * through the public methods.
     */
    private OptionValueEntity getStatusByName(String name, Group group){
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class, Query.select().where("GROUP = ? AND PROJECT_ID = ? AND NAME = ?", group, projectId, name));
        if(optionValueEntities.length == 0){
           throw new RuntimeException("The status with name " + name + " and group " + group + " was not found.");
        }
        return optionValueEntities[0];
    }

    /**
     * Every result needs a non-null status, because getID is called on it. For example, ids
     * [4,4,7] are counted by the multiset into {4:2, 7:1}.
     */
    private Map<Integer, Integer> buildTestResultStatusMap(){
        List<Integer> statusIds = new ArrayList<Integer>();
        for(TestResultEntity testResult : this.testResults){
            statusIds.add(testResult.getTestResultStatus().getID());
        }

        HashMap<Integer, Integer> status = new HashMap<Integer, Integer>();
        HashMultiset<Integer> uniqueIds = HashMultiset.create(statusIds);

        for (Integer uniqueId : uniqueIds.elementSet()) {
            status.put(uniqueId, uniqueIds.count(uniqueId));
        }

        return status;
    }
}

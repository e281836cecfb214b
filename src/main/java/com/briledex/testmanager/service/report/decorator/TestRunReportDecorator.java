/*
 * Resolves test run ids to names (decorate) or keys (decorateKey). init streams TestRunEntity rows
 * for the requested ids through QueryUtils and stores each row in a map keyed by entity id. Both
 * lookups return null for a null id and "Not found" for any id not streamed.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.java.ao.EntityStreamCallback;

public class TestRunReportDecorator implements ReportDecorator<Integer> {

    private final ActiveObjects activeObjects;

    /**
     * Created in the constructor and never cleared. Repeated init calls add to earlier results,
     * and lookups before init simply return "Not found".
     */
    private final HashMap<Integer, TestRunEntity> testRunLabelIndex;

    public TestRunReportDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.testRunLabelIndex = new HashMap<>();
        this.activeObjects = reportDecoratorComponentLocator.getActiveObjects();
    }

    @Override
    public ReportDecorator init(Collection<Integer> ids) {
        // An empty collection skips the query entirely. A null collection throws
        // NullPointerException here.
        if(ids.isEmpty()) {
            return this;
        }

        // Only ID, KEY and NAME are requested, and getName and getKey below read from these rows,
        // so those columns must stay in this list.
        QueryUtils.streamUsingPartition(activeObjects, TestRunEntity.class, "ID,KEY,NAME",
                "ID", new ArrayList<>(ids), new EntityStreamCallback<TestRunEntity, Integer>() {
                    @Override
                    public void onRowRead(TestRunEntity testRunEntity) {
                        testRunLabelIndex.put(testRunEntity.getID(), testRunEntity);
                    }
                });
        return this;
    }

    @Override
    public String decorate(Integer id) {
        if(id == null) {
            return null;
        }

        TestRunEntity testRunEntity = testRunLabelIndex.get(id);
        return testRunEntity == null? "Not found" : testRunEntity.getName();
    }

    @Override
    public String decorateKey(Integer id) {
        if(id == null) {
            return null;
        }

        TestRunEntity testRunEntity = testRunLabelIndex.get(id);
        return testRunEntity == null? "Not found" : testRunEntity.getKey();
    }
}

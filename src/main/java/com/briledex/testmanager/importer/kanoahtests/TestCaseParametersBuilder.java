package com.briledex.testmanager.importer.kanoahtests;

import com.zaldaria.atm.fileimporter.elements.TestCaseElement;
import com.zaldaria.atm.fileimporter.elements.TestCaseParameterElement;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a saved parameter entity for each parameter on a test case element, copying name,
 * default value and index. save then links those entities to the given test case. build replaces
 * the pending list on each call, so build and save must be paired per test case.
 */
public class TestCaseParametersBuilder {

    private ActiveObjects activeObjects;
    private List<TestCaseParameterEntity> parameters = new ArrayList<>();

    private TestCaseParametersBuilder() {
    }

    public static TestCaseParametersBuilder create(ActiveObjects activeObjects) {
        TestCaseParametersBuilder testCaseParametersBuilder = new TestCaseParametersBuilder();
        testCaseParametersBuilder.activeObjects = activeObjects;
        return testCaseParametersBuilder;
    }

    public TestCaseParametersBuilder build(TestCaseElement testCaseElement) {
        this.parameters = new ArrayList<TestCaseParameterEntity>();
        // A null parameter list yields no parameters, leaving save with nothing to link.
        if (testCaseElement.getTestCaseParameterElements() != null) {
            for (TestCaseParameterElement testCaseParameterElement : testCaseElement.getTestCaseParameterElements()) {
                TestCaseParameterEntity testCaseParameterEntity = activeObjects.create(TestCaseParameterEntity
                        .class);
                testCaseParameterEntity.setName(testCaseParameterElement.getName());
                testCaseParameterEntity.setDefaultValue(testCaseParameterElement.getDefaultValue());
                testCaseParameterEntity.setIndex(testCaseParameterElement.getIndex());
                // Each parameter is saved once here without a test case and saved again after save
                // sets its test case.
                testCaseParameterEntity.save();
                parameters.add(testCaseParameterEntity);
            }
        }
        return this;
    }

    public void save(TestCaseEntity testCase) {
        for (TestCaseParameterEntity testCaseParameterEntity : parameters) {
            testCaseParameterEntity.setTestCase(testCase);
            testCaseParameterEntity.save();
        }
    }
}

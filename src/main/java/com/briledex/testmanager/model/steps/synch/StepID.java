/*
 * Identity key that lets a test case step and a stored result step be compared. It pairs the test
 * case step ID with the test data ID, taken from the step group on one side and from the parameter
 * set on the other. Two keys are equal when their step IDs match and their test data IDs are
 * either both null or equal.
 */
package com.briledex.testmanager.model.steps.synch;

import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;

public class StepID {

    public final Integer testCaseStepId;
    public final Integer testDataId;

    public StepID(StepDecorator step) {
        this.testCaseStepId = step.getId();
        // A step outside any test data group gets a null test data ID, which matches only a result
        // that also has none.
        this.testDataId = step.getStepGroup() != null ? step.getStepGroup().getID() : null;
    }

    public StepID(TestScriptResultEntity resultStep) {
        this.testCaseStepId = resultStep.getSourceScriptId();
        this.testDataId = resultStep.getParameterSetId();
    }

    @Override
    public boolean equals(Object obj) {
        StepID anotherStepID = (StepID) obj;

        // intValue unboxes both sides, so numbers are compared rather than Integer references. For
        // example, 7 with null equals 7 with null, while 7 with null does not equal 7 with 3.
        if (this.testCaseStepId.intValue() == anotherStepID.testCaseStepId.intValue()) {

            if (this.testDataId == null && anotherStepID.testDataId == null) {
                return true;
            }

            if (this.testDataId != null && anotherStepID.testDataId != null
                    && this.testDataId.intValue() == anotherStepID.testDataId.intValue()) {
                return true;
            }
        }

        return false;
    }
}

/*
 * A test script made of steps, which are the StepEntity rows whose getStepByStepScript points at
 * this script.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("StepByStepScript")
public interface StepByStepScriptEntity extends TestScriptEntity {

    @OneToMany(reverse = "getStepByStepScript")
    StepEntity[] getSteps();
}

/*
 * Base test script entity, marked @Polymorphic, with no fields of its own; Type lists the plain
 * text, step-by-step and BDD forms.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.Polymorphic;
import net.java.ao.schema.Table;

@Polymorphic
@Table("TestScript")
public interface TestScriptEntity extends Entity {

    enum Type {
        PLAIN_TEXT, STEP_BY_STEP, BDD
    }

}

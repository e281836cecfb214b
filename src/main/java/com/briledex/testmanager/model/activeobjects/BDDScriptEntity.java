/*
 * Test script subtype whose text is stored in an unlimited-length column, declared on the setter.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("BDDScript")
public interface BDDScriptEntity extends TestScriptEntity {
    String getText();

    @StringLength(StringLength.UNLIMITED)
    void setText(String text);
}

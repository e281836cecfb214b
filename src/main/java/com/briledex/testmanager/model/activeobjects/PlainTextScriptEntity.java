/*
 * A test script whose content is one text column of unlimited length, kept in the PlainTextScript
 * table.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("PlainTextScript")
public interface PlainTextScriptEntity extends TestScriptEntity {

    String getText();

    @StringLength(value = StringLength.UNLIMITED)
    void setText(String text);
}

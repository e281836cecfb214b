/*
 * Named kind of trace link with an ordering index, a default flag and a system key from COVERAGE,
 * RELATED or BLOCKS. @Preload loads all of its columns.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TraceLinkType")
public interface TraceLinkTypeEntity extends Entity {

    enum SystemKey {
        COVERAGE, RELATED, BLOCKS
    }

    String getName();

    void setName(String name);

    /**
     * Both the getter and the setter map to the column named Default.
     */
    @Accessor("Default")
    boolean getIsDefault();

    @Mutator("Default")
    void setIsDefault(boolean isDefault);

    SystemKey getSystemKey();

    void setSystemKey(SystemKey systemKey);

    Integer getIndex();

    void setIndex(Integer index);
}

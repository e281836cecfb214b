/*
 * Key counter row: it pairs a project id and project key with a KeyType and a stored Long key
 * number.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("UniqueKey")
public interface UniqueKeyEntity extends Entity {

    /**
     * Each KeyType carries a one-letter acronym returned by getAcronym; for example, TEST_RUN
     * gives C.
     */
    enum KeyType {
        TEST_CASE("T"), TEST_PLAN("P"), TEST_RUN("C"), TEST_EXECUTION("E");
        private String acronym;
        KeyType(String acronym) {
            this.acronym = acronym;
        }
        public String getAcronym() {
            return acronym;
        }
    }

    Long getKeyNumber();

    void setKeyNumber(Long keyNumber);

    KeyType getType();

    void setType(KeyType type);

    Integer getProjectId();

    void setProjectId(Integer id);

    String getProjectKey();

    void setProjectKey(String key);

}

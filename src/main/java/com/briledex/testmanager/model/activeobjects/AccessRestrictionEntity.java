/*
 * Active Objects entity for a named access restriction that can be switched on or off and that
 * owns rules, which point back to it through AccessRestrictionRuleEntity.getAccessRestriction.
 * GLOBAL and PROJECT_CONFIG are two fixed string constants.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("AccessRestriction")
public interface AccessRestrictionEntity extends Entity {
    String GLOBAL = "GlobalRestriction";
    String PROJECT_CONFIG = "ProjectConfigurationRestriction";

    String getName();

    void setName(String name);

    Boolean getEnabled();

    void setEnabled(Boolean enabled);

    @OneToMany(reverse = "getAccessRestriction")
    AccessRestrictionRuleEntity[] getRules();
}

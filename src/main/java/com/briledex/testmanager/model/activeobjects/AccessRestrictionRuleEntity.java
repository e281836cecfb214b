/*
 * Active Objects row for one rule of an access restriction, holding a group name and a project
 * role id; the restriction getter returns a Long key while the setter takes the entity.
 */
package com.briledex.testmanager.model.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("AccessRestRule")
public interface AccessRestrictionRuleEntity extends Entity {
    Long getAccessRestriction();

    void setAccessRestriction(AccessRestrictionEntity accessRestriction);

    String getGroup();

    void setGroup(String group);

    Long getRoleId();

    void setRoleId(Long roleId);
}

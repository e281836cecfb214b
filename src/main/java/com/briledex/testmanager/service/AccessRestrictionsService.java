/*
 * Manages access restriction rules stored through ActiveObjects, where each rule row links an
 * access restriction to a project role id, a group name, or both. Creation turns incoming maps
 * into saved rule entities and resolves role names to ids through the project role manager. Two
 * queries split the rules by whether the group column or the role column is set. Results come back
 * as field maps built by EntityMapper, and role-bearing results are also given a
 * RoleFieldMappingRule. Restrictions themselves are looked up by name and updated through the
 * injected DTO mapper, keyed by the id supplied.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionEntity;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionRuleEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.RoleFieldMappingRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class AccessRestrictionsService {

    private final ActiveObjects activeObjects;
    private final ProjectRoleManager projectRoleManager;
    private final DTOMapper<AccessRestrictionEntity, Integer> dtoMapper;

    @Autowired
    public AccessRestrictionsService(@ComponentImport ActiveObjects activeObjects,
                                     @ComponentImport ProjectRoleManager projectRoleManager,
                                     DTOMapper<AccessRestrictionEntity, Integer> dtoMapper) {
        this.activeObjects = activeObjects;
        this.projectRoleManager = projectRoleManager;
        this.dtoMapper = dtoMapper;
    }

    /**
     * Get access restrictions, which have a specific group for an access restriction
     * @param accessRestriction access restriction whose rules are queried
     */
    public List<Map<String, Object>> getGroupAccessRestrictions(AccessRestrictionEntity accessRestriction){
        // Only rules with a non-null group are selected, so a rule that has both a group and a
        // role also appears in the role query's result.
        Query groupQuery = Query.select().where("ACCESS_RESTRICTION_ID = ? AND GROUP IS NOT NULL",accessRestriction.getID());
        AccessRestrictionRuleEntity[] restrictions = activeObjects.find(AccessRestrictionRuleEntity.class, groupQuery);
        return new EntityMapper().mapAll(restrictions);
    }

    public List<Map<String, Object>> createAccessRestrictionRules(AccessRestrictionEntity accessRestriction, List<Map<String, Object>> restrictions) {
      List<AccessRestrictionRuleEntity> savedRestrictions = new ArrayList<>();
      for(Map<String, Object> restriction : restrictions){
            // Every input map yields a new row, even when it has neither a role nor a group.
            AccessRestrictionRuleEntity rule = activeObjects.create(AccessRestrictionRuleEntity.class);
            rule.setAccessRestriction(accessRestriction);
            if(restriction.containsKey("role")){
                // The role value is given by name, via toString, and only its numeric id is stored
                // on the rule.
                ProjectRole role = projectRoleManager.getProjectRole(restriction.get("role").toString());
                rule.setRoleId(role.getId());
            }
            // A missing group key stores null, which keeps the rule out of the group query.
            rule.setGroup(restriction.containsKey("group") ? restriction.get("group").toString() : null);
            rule.save();
            savedRestrictions.add(rule);
        }

        // The list is converted to an array sized exactly to the saved rules, because mapAll takes
        // an array.
        return new EntityMapper().mapAll(savedRestrictions.toArray(new AccessRestrictionRuleEntity[savedRestrictions.size()]), new RoleFieldMappingRule(projectRoleManager));
    }

    public Map<String, Object> delete(int id){
        // ActiveObjects find returns an array, and only its first element is used; an id with no
        // row gives an empty array, so the indexing throws ArrayIndexOutOfBoundsException.
        AccessRestrictionRuleEntity rule = activeObjects.find(AccessRestrictionRuleEntity.class, Query.select().where("ID = ?", id))[0];

        activeObjects.delete(rule);

        // The returned map is built from the entity object after the delete call.
        return new EntityMapper().mapFields(rule);
    }

    /**
     * Get access restrictions, which have a specific role for an access restriction
     * @param accessRestriction access restriction whose rules are queried
     */
    public List<Map<String, Object>> getRoleAccessRestrictions(AccessRestrictionEntity accessRestriction){
        // Mirrors the group query but filters on ROLE_ID, and maps through the role rule so the
        // stored ids are passed through RoleFieldMappingRule.
        Query groupQuery = Query.select().where("ACCESS_RESTRICTION_ID = ? AND ROLE_ID IS NOT NULL",accessRestriction.getID());
        AccessRestrictionRuleEntity[] rules = activeObjects.find(AccessRestrictionRuleEntity.class, groupQuery);
        return new EntityMapper().mapAll(rules, new RoleFieldMappingRule(projectRoleManager));
    }

    /**
     * Get access restriction by name
     * @param name project access restriction name
     */
    public Map<String, Object> getAccessRestrictionByName(String name){
      // Names are not unique by this query; when several rows match, only the first one returned
      // is mapped.
      AccessRestrictionEntity restriction = activeObjects.find(AccessRestrictionEntity.class,Query.select().where("NAME = ?", name))[0];
      return new EntityMapper().mapFields(restriction);
    }

    /**
     * Update access restriction
     * @param fields project access restriction fields to update
     */
  public Map<String, Object> updateAccessRestriction(int id, Map<String, Object> fields){
    // An id already in the map takes precedence over the parameter. Only a missing or null id is
    // filled in, and this changes the caller's map.
    if (fields.get("id") == null)
      fields.put("id", id);
    // The mapper receives only the entity class and the map, so the id has to travel inside the
    // map.
    AccessRestrictionEntity restriction = this.dtoMapper.mapFields(AccessRestrictionEntity.class, fields);
    return new EntityMapper().mapFields(restriction);
  }
}

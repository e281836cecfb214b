/*
 * Creates three default trace link types, Coverage, Related and Blocks, each marked default with
 * index 0. Each is created only when no row with its system key exists yet. Because of that check,
 * createTemplates can be run again without adding duplicates of existing types.
 */
package com.briledex.testmanager.model.rules;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;

import net.java.ao.Query;

public class TraceLinkTypeRules {
    private final ActiveObjects ao;

    public TraceLinkTypeRules(ActiveObjects ao) {
        this.ao = ao;
    }

    public void createTemplates() {
        createCoverageTraceLinkTypeEntity(0);
        createRelatedTraceLinkTypeEntity(0);
        createBlocksTraceLinkTypeEntity(0);
    }

    private void createCoverageTraceLinkTypeEntity(Integer index){
        createBaseTraceLinkTypeEntity("Coverage", true, index, TraceLinkTypeEntity.SystemKey.COVERAGE);
    }

    private void createRelatedTraceLinkTypeEntity(Integer index){
        createBaseTraceLinkTypeEntity("Related", true, index, TraceLinkTypeEntity.SystemKey.RELATED);
    }

    private void createBlocksTraceLinkTypeEntity(int index) {
        createBaseTraceLinkTypeEntity("Blocks", true, index, TraceLinkTypeEntity.SystemKey.BLOCKS);
    }

    /**
     * The isDefault and index values are stored only at creation; an existing row is left as it
     * is.
     */
    private void createBaseTraceLinkTypeEntity(String name, boolean isDefault, Integer index, TraceLinkTypeEntity.SystemKey systemKey) {

        if(typeDoesNotExistsForSystemKey(systemKey)) {
            TraceLinkTypeEntity traceLinkTypeEntity = ao.create(TraceLinkTypeEntity.class);

            traceLinkTypeEntity.setName(name);
            traceLinkTypeEntity.setSystemKey(systemKey);
            traceLinkTypeEntity.setIsDefault(isDefault);
            traceLinkTypeEntity.setIndex(index);
            traceLinkTypeEntity.save();
        }
    }

    /**
     * Only the system key is checked, so a type that was renamed but kept its key still counts as
     * existing.
     */
    private boolean typeDoesNotExistsForSystemKey(TraceLinkTypeEntity.SystemKey systemKey) {
        Query query = Query.select().where("SYSTEM_KEY = ?", systemKey);
        int traceLinkEntitiesCount = ao.count(TraceLinkTypeEntity.class,query);
        return traceLinkEntitiesCount == 0;
    }

}

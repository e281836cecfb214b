/*
 * Loads custom field entities by id through ActiveObjects, either one at a time or as a batch
 * through a single ID IN query.
 */
package com.briledex.testmanager.service.aokql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

class CustomFieldUtils {
    static List<CustomFieldEntity> getCustomFields(ActiveObjects activeObjects, List<Integer> ids) {
        // The ids are bound as query parameters in list order to fill the placeholders built from
        // the same list.
        Query query = Query.select().where("ID IN (" + QueryUtils.queryPlaceholder(ids) + ")", ids.toArray());
        return Arrays.asList(activeObjects.find(CustomFieldEntity.class, query));
    }

    static CustomFieldEntity getCustomField(ActiveObjects activeObjects, Integer id) {
        return activeObjects.get(CustomFieldEntity.class, id);
    }
}

/*
 * Creates and looks up option value records through ActiveObjects for upgrade tasks.
 * getOptionValue builds on the name-and-group query and insists on a single match, while the other
 * lookup filters by group and project instead of name.
 */
package com.briledex.testmanager.model.activeobjects.upgrades.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

public class OptionValueUtil {

    public static OptionValueEntity createOptionValue(ActiveObjects ao, String name, String i18nKey, String color,
                                                      boolean isDefault, int index, OptionValueEntity.Group group) {

        // All fields are set on the new row and written with a single save.
        OptionValueEntity optionValueEntity = ao.create(OptionValueEntity.class);
        optionValueEntity.setName(name);
        optionValueEntity.setGroup(group);
        optionValueEntity.setI18nKey(i18nKey);
        optionValueEntity.setColor(color);
        optionValueEntity.setIsDefault(isDefault);
        optionValueEntity.setIndex(index);
        optionValueEntity.save();
        return optionValueEntity;
    }

    public static OptionValueEntity getOptionValue(ActiveObjects ao, String name, OptionValueEntity.Group group) {
        List<OptionValueEntity> optionValueEntities = getOptionValues(ao, name, group);

        // Any count other than one, including zero matches, throws, which aborts the calling
        // upgrade task.
        if (optionValueEntities.size() != 1) {
            throw new RuntimeException("Error on upgrade task while getting option value: there is more than one" +
                    " option value with name = (" + name + ") and group = (" + group.name() + ")");
        }

        return optionValueEntities.get(0);
    }

    public static List<OptionValueEntity> getOptionValues(ActiveObjects ao, String name, OptionValueEntity.Group group) {
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class,
            Query.select().where("GROUP = ? AND NAME = ?", group, name)
        );

        // The result is a fixed-size list backed by the found array; no match gives an empty list.
        return Arrays.asList(optionValueEntities);
    }

    public static OptionValueEntity[] getOptionValues(ActiveObjects ao, OptionValueEntity.Group group, Integer projectId) {
        // Returns the raw array, which is empty when nothing matches the group and project.
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class,
                Query.select().where("GROUP = ? AND PROJECT_ID = ?", group, projectId)
        );

        return optionValueEntities;
    }


}

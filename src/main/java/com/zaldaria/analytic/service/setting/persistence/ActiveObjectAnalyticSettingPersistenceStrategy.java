/*
 * Reads and writes one AnalyticSettingEntity row for each app name through Active Objects.
 * isEnabled and setEnabled both go through findSetting, which looks up rows by APP_NAME and throws
 * when more than one matches. A duplicated setting is therefore neither read nor changed.
 */
package com.zaldaria.analytic.service.setting.persistence;

import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

/** Keeps each app's analytics on/off setting in one Active Objects row. */
public class ActiveObjectAnalyticSettingPersistenceStrategy {

    private final ActiveObjects activeObjects;

    public ActiveObjectAnalyticSettingPersistenceStrategy(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    // Analytics is on until it is switched off, so an app with no stored setting reads as enabled.
    public boolean isEnabled(String appName) throws DuplicateAppAnalyticsSettingsException {
        AnalyticSettingEntity setting = findSetting(appName);
        return setting == null || setting.getEnabled();
    }

    public void setEnabled(String appName, boolean enabled) throws DuplicateAppAnalyticsSettingsException {
        AnalyticSettingEntity setting = findSetting(appName);
        // The first write creates the row with both columns set. Later writes update that row in
        // place, so repeated calls never add rows.
        if (setting == null) {
            activeObjects.create(AnalyticSettingEntity.class,
                    new DBParam("APP_NAME", appName), new DBParam("ENABLED", enabled));
            return;
        }
        setting.setEnabled(enabled);
        setting.save();
    }

    private AnalyticSettingEntity findSetting(String appName) throws DuplicateAppAnalyticsSettingsException {
        AnalyticSettingEntity[] settings = activeObjects.find(AnalyticSettingEntity.class,
                Query.select().where("APP_NAME = ?", appName));
        // For example, two rows for one app throw with a count of 2, while no rows give null.
        if (settings.length > 1) {
            throw new DuplicateAppAnalyticsSettingsException(appName, settings.length);
        }
        return settings.length == 0 ? null : settings[0];
    }
}

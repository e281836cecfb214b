/*
 * Active Objects entity for the AnalyticSetting table, holding an app name and an enabled flag;
 * its only reader and writer treat it as one row per app.
 */
package com.zaldaria.analytic.service.setting.persistence;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/** Whether analytics is on for one app; one row per app. */
@Table("AnalyticSetting")
public interface AnalyticSettingEntity extends Entity {
    String getAppName();
    void setAppName(String appName);

    boolean getEnabled();
    void setEnabled(boolean enabled);
}

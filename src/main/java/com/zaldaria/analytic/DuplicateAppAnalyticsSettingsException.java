/*
 * Checked exception raised when the setting lookup finds several rows for one app; the message
 * gives their count and the app name.
 */
package com.zaldaria.analytic;

/**
 * More than one analytics setting is stored for one app, so whether analytics is on for it cannot
 * be told.
 */
public class DuplicateAppAnalyticsSettingsException extends Exception {

    public DuplicateAppAnalyticsSettingsException(String appName, int settingCount) {
        super(settingCount + " analytics settings are stored for app " + appName);
    }
}

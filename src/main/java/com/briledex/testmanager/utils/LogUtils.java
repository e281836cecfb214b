/*
 * Returns the Atlassian extras logger for the given class.
 */
package com.briledex.testmanager.utils;

import com.atlassian.extras.common.log.Logger;

public class LogUtils {
    public static Logger.Log getLog(Class<?> clazz) {
        return Logger.getInstance(clazz);
    }
}

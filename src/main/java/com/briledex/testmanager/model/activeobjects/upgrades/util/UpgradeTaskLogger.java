/*
 * Wraps a plugin logger so upgrade tasks emit messages with a common prefix and a timed start and
 * end. start must run before end, since end measures elapsed time from the value start records.
 */
package com.briledex.testmanager.model.activeobjects.upgrades.util;

import com.atlassian.extras.common.log.Logger;
import com.briledex.testmanager.utils.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UpgradeTaskLogger {

    private final Logger.Log logger;
    /**
     * Zero until start runs; end before start would report time since the epoch.
     */
    private long startTime;

    private UpgradeTaskLogger(Class<?> clazz) {
        this.logger = LogUtils.getLog(clazz);
    }

    public static UpgradeTaskLogger createUpgradeTaskLogger(Class<?> clazz) {
        return new UpgradeTaskLogger(clazz);
    }

    public void start() {
        startTime = System.currentTimeMillis();
        logger.info("=> Test Management for JIRA upgrade task: starting...");
    }

    public void debug(String message) {
        logger.debug("=> Test Management for JIRA upgrade task: " + message);
    }

    public void end() {
        // Milliseconds divided by 1000f print as seconds, so 2500 ms shows as 2.5s.
        logger.info("=> Test Management for JIRA upgrade task: complete! Took " +
                (System.currentTimeMillis() - startTime) / 1000f + "s");
    }

    public void error(String message) {
        logger.error("=> Test Management for JIRA upgrade task error: \n" + message);
    }

    public void error(Exception e) {
        StringWriter errors = new StringWriter();
        // The full stack trace is captured as text and logged at error level.
        e.printStackTrace(new PrintWriter(errors));
        error(errors.toString());
    }
}

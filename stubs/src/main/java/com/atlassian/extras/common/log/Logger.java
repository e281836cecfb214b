// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.extras.common.log;

import org.slf4j.LoggerFactory;

/** Hands out loggers per class; they write through SLF4J. */
public final class Logger {

    private Logger() {
    }

    public static Log getInstance(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }

    /** A logger taking any object as its message. */
    public static final class Log {

        private final org.slf4j.Logger logger;

        private Log(org.slf4j.Logger logger) {
            this.logger = logger;
        }

        public void debug(Object message) {
            logger.debug(String.valueOf(message));
        }

        public void info(Object message) {
            logger.info(String.valueOf(message));
        }

        public void error(Object message) {
            logger.error(String.valueOf(message));
        }

        public void error(Object message, Throwable throwable) {
            logger.error(String.valueOf(message), throwable);
        }
    }
}

/*
 * Reads one boolean flag from the atm.properties classpath resource, opening, loading and closing
 * the file again on every call instead of caching it. The supplied default is returned only when
 * the file is missing or fails to load; a failure while closing is logged and does not change the
 * result.
 */
package com.briledex.testmanager.action.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PropertyReader {

    private static final Logger logger = LoggerFactory.getLogger(PropertyReader.class);
    private static final String ATM_PROPERTIES_FILE = "atm.properties";

    public boolean readBooleanProperty(String propertyName, boolean defaultValue) {
        InputStream atmProperties = this.getClass().getClassLoader().getResourceAsStream(ATM_PROPERTIES_FILE);
        if (atmProperties == null) {
            logger.error("File atm.properties not found. Property " + propertyName + " will be considered as "
                    + defaultValue);
            return defaultValue;
        }

        Properties properties = new Properties();
        try {
            properties.load(atmProperties);
            // Boolean.valueOf is true only for "true" in any letter case, so a property absent
            // from the file or holding other text reads as false, not as defaultValue.
            return Boolean.valueOf(properties.getProperty(propertyName));
        } catch (IOException e) {
            logger.error("Error loading atm.properties file. Property " + propertyName
                    + " will be considered as " + defaultValue, e);
        } finally {
            closeInputStream(propertyName, defaultValue, atmProperties);
        }
        // Reached only after an IOException, because the try block returns in every other case.
        return defaultValue;
    }

    private static void closeInputStream(String propertyName, Boolean defaultValue, InputStream atmProperties) {
        try {
            atmProperties.close();
        } catch (IOException e) {
            logger.error("Error while closing input stream when loading atm.properties file. Property "
                    + propertyName + " will be considered as " + defaultValue, e);
        }
    }

}

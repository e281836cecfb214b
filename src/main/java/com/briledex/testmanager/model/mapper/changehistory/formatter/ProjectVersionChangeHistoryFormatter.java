/*
 * Turns a version id held as a String into the Jira version's name. Null input or an unknown id
 * yields null, and non-String input is returned as its toString.
 */
package com.briledex.testmanager.model.mapper.changehistory.formatter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

/**
 * Converts version id to its name.
 *
 */
public class ProjectVersionChangeHistoryFormatter implements ChangeHistoryFormatter {

    @Override
    public String format(Object input) {

        if (input == null) {

            return null;

        } else if (!(input instanceof String)) {

            return input.toString();
        }

        VersionManager versionManager = ComponentAccessor.getVersionManager();
        // An id with no matching version comes back as null and is handled by the check below.
        Version version = versionManager.getVersion(Long.valueOf((String) input));

        return version == null ?
                null : version.getName();
    }
}

/*
 * Maps version ids, given as strings, to version names using one batch getVersions call in init.
 * The ids are parsed to Long, deduplicated in order and stripped of null before the call. Results
 * are keyed by each version's own id as a string, and decorate returns the localized not-found
 * label for any id without a loaded name.
 */
package com.briledex.testmanager.service.report.decorator;

import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

public class VersionReportDecorator implements ReportDecorator<String> {

    private final VersionManager versionManager;

    private HashMap<String, String> versionNames;

    private final I18nHelper i18nHelper;

    public VersionReportDecorator(ReportDecoratorComponentLocator reportDecoratorComponentLocator) {
        this.versionManager = reportDecoratorComponentLocator.getVersionManager();
        this.i18nHelper = reportDecoratorComponentLocator.getJiraAuthenticationContext().getI18nHelper();
    }

    @Override
    public VersionReportDecorator init(Collection<String> ids) {
        this.versionNames = new HashMap<>();
        // Lists.transform gives a lazy view, and copying it into the LinkedHashSet forces the
        // conversion and drops duplicates in first-seen order. For example, ["3","3",null,"7"]
        // becomes {3, null, 7}.
        LinkedHashSet<Long> versionIds = new LinkedHashSet<>(Lists.transform(new ArrayList<>(ids),
                new Function<String, Long>() {
            @Nullable
            @Override
            public Long apply(@Nullable String input) {
                // Non-numeric input makes Long.valueOf throw NumberFormatException during the copy
                // above.
                return input == null? null: Long.valueOf(input);
            }
        }));

        // Removes the single null left by null input strings before the ids reach VersionManager.
        versionIds.remove(null);

        Collection<Version> versions = versionManager.getVersions(new ArrayList<>(versionIds));
        for(Version version: versions) {
            // The key is rebuilt from the numeric id, so an input of "007" loads version 7 under
            // key "7", and decorate("007") later misses it.
            versionNames.put(version.getId().toString(), version.getName());
        }

        return this;
    }

    @Override
    public String decorate(String id) {
        if(id == null) {
            return null;
        }

        String versionName = versionNames.get(id);

        return versionName == null? i18nHelper.getText("KTM.REPORT.LABEL.NOT_FOUND"): versionName;
    }

    /**
     * Versions have no separate key, so this always returns null.
     */
    @Override
    public String decorateKey(String id) {
        return null;
    }
}

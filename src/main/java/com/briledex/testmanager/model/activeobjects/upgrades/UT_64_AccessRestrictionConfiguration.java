/*
 * Inserts two access restriction rows, GlobalRestriction and ProjectConfigurationRestriction, both
 * with enabled set to false. No rules are added. The rule entity is only migrated, so that its
 * table matches the model alongside the restriction table.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionEntity;
import com.briledex.testmanager.model.activeobjects.AccessRestrictionRuleEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import net.java.ao.DBParam;

/**
 * Creates the disabled global and project configuration access restrictions
 */
public class UT_64_AccessRestrictionConfiguration implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_64_AccessRestrictionConfiguration.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("64");
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.start();

        ao.migrate(AccessRestrictionEntity.class);
        ao.migrate(AccessRestrictionRuleEntity.class);

        // Each restriction is created empty, then named, disabled and saved on its own. Only the
        // name distinguishes the two rows.
        AccessRestrictionEntity globalRestriction = ao.create(AccessRestrictionEntity.class, new DBParam[0]);
        globalRestriction.setName("GlobalRestriction");
        globalRestriction.setEnabled(false);
        globalRestriction.save();

        AccessRestrictionEntity projectConfigurationRestriction = ao.create(AccessRestrictionEntity.class, new DBParam[0]);
        projectConfigurationRestriction.setName("ProjectConfigurationRestriction");
        projectConfigurationRestriction.setEnabled(false);
        projectConfigurationRestriction.save();

        ao.flushAll();

        log.end();
    }
}

/*
 * Upgrade step for model version 68 that sets the archived flag to false on every existing custom
 * field option row. It matches the version 67 step: migrate the table, stream the IDs into a list,
 * then load, update and save each option one by one.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.CustomFieldOptionEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

/**
 * Upgrade task for setting archived field of its existing {@link CustomFieldOptionEntity}s to false.
 */
public class UT_68_SetArchivedOnCustomFieldOption implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_68_SetArchivedOnCustomFieldOption.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("68");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		// migrate entities
		ao.migrate(CustomFieldOptionEntity.class);

		// collecting customFieldOptionIds
		final List<Integer> customFieldOptionIds = new ArrayList<>();
		// The migrate call above runs before this stream so that the table already has the
		// ARCHIVED column. Streaming only the ID column keeps each read row small, since only the
		// keys are needed here.
		ao.stream(CustomFieldOptionEntity.class, Query.select("ID"), new EntityStreamCallback<CustomFieldOptionEntity, Integer>() {
			@Override
			public void onRowRead(CustomFieldOptionEntity customFieldOptionEntity) {
				customFieldOptionIds.add(customFieldOptionEntity.getID());
			}
		});

		// updating existing customfieldoptions to set default values for 'archived' field
		log.debug("Updating ARCHIVED for " + customFieldOptionIds.size() + " custom field options...");
		// The rows are updated one at a time, and each one is saved immediately. For example, 3
		// options mean 3 get calls and 3 save calls.
		for (Integer customFieldOptionId : customFieldOptionIds) {
			final CustomFieldOptionEntity customFieldOptionEntity = ao.get(CustomFieldOptionEntity.class, customFieldOptionId);
			customFieldOptionEntity.setArchived(false);
			customFieldOptionEntity.save();
		}

		// Clears the cached values of every loaded entity, so later reads go back to the database.
		ao.flushAll();
		log.end();
	}
}

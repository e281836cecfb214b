/*
 * Upgrade step for model version 67 that sets the archived flag to false on every existing custom
 * field row. It collects all row IDs in one streaming pass, then loads, updates and saves each
 * entity in turn, and flushes the entity cache at the end.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

/**
 * Upgrade task for setting archived field of its existing {@link CustomFieldEntity}s to false.
 */
public class UT_67_SetArchivedOnCustomField implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_67_SetArchivedOnCustomField.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("67");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.start();

		// migrate entities
		ao.migrate(CustomFieldEntity.class);

		// collecting customFieldIds
		final List<Integer> customFieldIds = new ArrayList<>();
		// Only the ID column is selected, because the streamed rows are used just to gather keys.
		// The full entity is loaded later with ao.get. The migrate call above has to run first so
		// that the ARCHIVED column exists before it is written.
		ao.stream(CustomFieldEntity.class, Query.select("ID"), new EntityStreamCallback<CustomFieldEntity, Integer>() {
			@Override
			public void onRowRead(CustomFieldEntity customFieldEntity) {
				customFieldIds.add(customFieldEntity.getID());
			}
		});

		// updating existing customfields to set default values for 'archived' field
		log.debug("Updating ARCHIVED for " + customFieldIds.size() + " custom fields...");
		for (Integer customFieldId : customFieldIds) {
			// Each ID costs one lookup and one save. If the table is empty, the list is empty, the
			// loop does nothing and only the flush runs.
			final CustomFieldEntity customFieldEntity = ao.get(CustomFieldEntity.class, customFieldId);
			customFieldEntity.setArchived(false);
			customFieldEntity.save();
		}

		ao.flushAll();
		log.end();
	}
}

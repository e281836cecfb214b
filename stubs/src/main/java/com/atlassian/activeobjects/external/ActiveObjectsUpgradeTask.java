// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package com.atlassian.activeobjects.external;

/**
 * Brings the stored data to a model version; the host runs it when the stored version is lower.
 */
public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao.schema.info;

import net.java.ao.RawEntity;

/**
 * What a query is rendered for: the entity interface and its table.
 */
public interface EntityInfo<T extends RawEntity<K>, K> {

    Class<T> getEntityType();

    String getName();
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao.schema;

import net.java.ao.RawEntity;

/**
 * Gives the table name of an entity interface.
 */
public interface TableNameConverter {

    String getName(Class<? extends RawEntity<?>> entityType);
}

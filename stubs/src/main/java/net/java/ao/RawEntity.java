// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

/**
 * An entity: one row of its table, served by a proxy of the entity interface. Setters change
 * the row only once {@link #save()} runs.
 *
 * @param <K> the type of the primary key
 */
public interface RawEntity<K> {

    /** Writes the values set since the last save to the row. */
    void save();

    EntityManager getEntityManager();

    /** The entity interface this row was read as. */
    <X extends RawEntity<K>> Class<X> getEntityType();
}

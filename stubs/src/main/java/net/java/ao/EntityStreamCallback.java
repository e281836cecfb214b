// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

/**
 * Receives the entities of a streamed query one row at a time.
 */
public interface EntityStreamCallback<T extends RawEntity<K>, K> {

    void onRowRead(T entity);
}

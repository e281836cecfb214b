// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * The plug-in's access to its tables. Each call runs in the transaction open on the thread, if
 * any; database errors come out unchecked.
 */
public interface ActiveObjects {

    /** Creates or extends the tables of these entities and of the entities they reach. */
    void migrate(Class<? extends RawEntity<?>>... entities);

    /** Makes every entity read so far load its row again on its next getter call. */
    void flushAll();

    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /** The entity with this key, or null without such a row. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    /** The entities with these keys that have rows, in the order given. */
    <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback);

    <K> int count(Class<? extends RawEntity<K>> type);

    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    void delete(RawEntity<?>... entities);

    <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);
}

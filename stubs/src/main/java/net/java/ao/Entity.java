// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

/**
 * An entity keyed by an auto-increment integer column named ID.
 */
public interface Entity extends RawEntity<Integer> {

    int getID();
}

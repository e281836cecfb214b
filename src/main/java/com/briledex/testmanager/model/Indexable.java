/*
 * Common type for objects that expose an Integer through getIndex.
 */
package com.briledex.testmanager.model;

public interface Indexable {
    Integer getIndex();
}

/*
 * Read side of a condition value: first element, all elements, null presence and count.
 */
package com.zaldaria.tm4j.tql.parser.condition;

import java.util.Date;
import java.util.List;

public interface TQLValue<T> {
    T getOne();

    List<T> getList();

    boolean listContainsNull();

    int size();

    default Date getDate() {
        throw new IllegalStateException();
    }
}

/*
 * Supplies a reusable stream filter that drops each element whose extracted key has already
 * appeared.
 */
package com.zaldaria.tm4j.domain.common.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class StreamUtils {

    /**
     * Stream filter that keeps the first element seen for each key. The seen keys are held in a
     * concurrent set, so the filter also works on parallel streams, where "first" is whichever
     * element gets there first.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The set lives as long as the returned predicate, so reusing one predicate on a second
        // stream treats keys from the first as duplicates.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        // Set.add returns false for a key already present, which rejects the element: keys a, b, a
        // keep the first two.
        return t -> seen.add(keyExtractor.apply(t));
    }
}

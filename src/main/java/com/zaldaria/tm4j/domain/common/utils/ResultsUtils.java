/*
 * Reorders a list of row maps so that they follow a given sequence of ids.
 */
package com.zaldaria.tm4j.domain.common.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResultsUtils {

    /**
     * Each id scans all rows for the first map whose "id" value equals it, so an id with no
     * matching row throws NoSuchElementException and a row whose "id" is null throws
     * NullPointerException.
     */
    public static List<Map<String, Object>> orderResultsById(List<Integer> orderedIds,
            List<Map<String, Object>> results) {
        // Re-order the results to follow the order of the given ids
        return orderedIds.stream()
                .map(id -> results.stream()
                        .filter(result -> result.get("id").equals(id))
                        .findFirst().get())
                .collect(Collectors.toList());
    }
}

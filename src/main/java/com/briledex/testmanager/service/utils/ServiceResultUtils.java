/*
 * Reorders result rows so they follow the sequence of a given id list.
 */
package com.briledex.testmanager.service.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ServiceResultUtils {

    public static List<Map<String, Object>> orderResults(List<Integer> orderedIds, List<Map<String, Object>> results) {
        // Each id scans all rows for the first match; an id with no row throws
        // NoSuchElementException, and repeated ids repeat that row.
        return orderedIds.stream()
                .map(id -> results.stream().filter(r -> r.get("id").equals(id)).findFirst().get())
                .collect(Collectors.toList());
    }

}

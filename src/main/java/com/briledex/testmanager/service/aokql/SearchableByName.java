/*
 * Declares a lookup from a name to a list of string ids.
 */
package com.briledex.testmanager.service.aokql;

import java.util.List;

interface SearchableByName {
    List<String> searchIdsForName(String name);
}

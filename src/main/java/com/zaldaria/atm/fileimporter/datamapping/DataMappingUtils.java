/*
 * Reduces a list of raw values to one name/count element per distinct value; both data mappers use
 * it to fill their result lists.
 */
package com.zaldaria.atm.fileimporter.datamapping;

import com.zaldaria.atm.fileimporter.elements.GenericDataElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataMappingUtils {
    static List<GenericDataElement> getNameAndOccurences(Set<String> distinctValues, List<String> allValues) {
        List<GenericDataElement> dataElements = new ArrayList<>();
        for (String itemName : distinctValues) {
            // Counts by equals and accepts null, so a null in the set is counted too; set {a,b}
            // and list [a,b,a] give a=2 and b=1.
            int occurences = Collections.frequency(allValues, itemName);
            dataElements.add(new GenericDataElement(itemName, occurences));
        }
        return dataElements;
    }
}

/*
 * Splits a comma-separated label cell into label names for the spreadsheet mapper. Each part is
 * trimmed, and whitespace inside a label becomes underscores.
 */
package com.zaldaria.atm.fileimporter.datamapping;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class ExcelLabelHandler {

    public static List<String> handleLabelsValue(String value) {
        if(value == null || value.isEmpty()) {
            return new ArrayList<>();
        } else {
            String[] labels = value.split(",");
            // Lists.transform gives a view that applies the function on each read; a blank part
            // such as the middle one in "a,,b" becomes null, and trailing commas add nothing
            // because split drops them.
            return Lists.transform(Arrays.asList(labels), new Function<String, String>() {
                @Nullable
                @Override
                public String apply(@Nullable final String input) {
                    if (input == null) {
                        return null;
                    }
                    String trimmedValue = input.trim();
                    if (trimmedValue.isEmpty()) {
                        return null;
                    }

                    // Each whitespace character is replaced on its own, so "big  bug" with two
                    // spaces becomes big__bug.
                    return trimmedValue.replaceAll("\\s", "_");
                }
            });
        }
    }

}

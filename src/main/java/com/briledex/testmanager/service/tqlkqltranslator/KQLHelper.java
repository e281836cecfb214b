/*
 * Static string builders for KQLTranslator: one joins field, operator and value with single
 * spaces, one single-quotes a single value, and two wrap a list in parentheses with commas, either
 * bare or quoted.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import java.util.List;
import java.util.stream.Collectors;

public class KQLHelper {

    static String formatFieldOperatorValue(final String field, final String operator, final String value) {
        return String.format("%s %s %s", field, operator, value);
    }

    public static String singleQuotedValue(final String value) {
        return String.format("'%s'", value);
    }

    /**
     * Values are joined exactly as given, with no quotes or spaces, so ["1", "2"] becomes "(1,2)",
     * and an empty list becomes "()".
     */
    static String listUnquotedValues(final List<String> values) {
        final String commaSeparateValues = values.stream().collect(Collectors.joining(","));
        return String.format("(%s)",commaSeparateValues);
    }

    /**
     * NULL stays bare so it reads as a keyword, not text: ["a", "NULL"] becomes "('a',NULL)".
     */
    static String listSingleQuoteValues(final List<String> values) {
        final String commaSeparateValues = values.stream().map((v)-> (v.equals(KQLValue.NULL))?v:String.format("'%s'",v))
                .collect(Collectors.joining(","));
        return String.format("(%s)",commaSeparateValues);
    }
}

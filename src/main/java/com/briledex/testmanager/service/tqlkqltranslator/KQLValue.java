/*
 * Holds the text after a condition's operator, with one enclosing pair of parentheses removed. It
 * converts that text on demand into string or integer lists, or single strings, numbers, dates and
 * booleans. Every single-value getter reads the first item of getAsStringList.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class KQLValue {

	/**
	 * Marker for an empty value. getAsStringList appends it at the end whenever the raw text
	 * contains it.
	 */
	public static final String NULL = "NULL";
    private final String values;

    public KQLValue(String condition, KQLOperator operator) {
        this.values = extractValuesFromCondition(condition, operator);
    }

    public String getRawValue() {
        return this.values;
    }

    public List<String> getAsStringList() {
    	String matchRegex;
    	// Quoted lists split only at commas beside a quote or NULL, so commas inside quoted names
    	// survive. Unquoted lists split at every comma and at NULL itself.
    	if(values.contains("\"")) {
    		matchRegex = "(\"\\s*,\\s*\"|"+ NULL +"\\s*,\\s*\"|\"\\s*,\\s*"+ NULL +")";
		} else {
    		matchRegex = "(\\s*,\\s*|"+ NULL +"\\s*,\\s*|\\s*,\\s*"+ NULL +"|"+ NULL +")";
		}
        // Each piece loses one leading and one trailing quote and its surrounding spaces, and
        // empty pieces are dropped. "a", NULL splits at `", NULL` into `"a`, giving [a].
        List<String> list = Arrays.stream(values.split(matchRegex)).map((v) -> v.replaceAll("(^\"|\"$)", "")
                .trim()).filter((v)-> !v.isEmpty()).collect(Collectors.toList());
        // NULL was consumed by the split and is re-added last, so 1, 2, NULL gives [1, 2, NULL].
        if(values.contains(NULL)) {
        	list.add(NULL);
        }
        return list;
    }

    /**
     * Expects yyyy-MM-dd in the first value. A parse failure is rethrown unchecked.
     */
    public Date getAsDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return dateFormat.parse(getAsString());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Integer> getAsIntegerList() {
        // NULL pieces are left out, as getAsStringList lists them apart; every other
        // comma-separated piece must be an integer, and quoted text throws NumberFormatException.
        return Arrays.stream(values.split(",")).map(String::trim).filter((v) -> !v.equals(NULL))
                .map(Integer::parseInt).collect(Collectors.toList());
    }

    public String getAsString() {
        // Throws IndexOutOfBoundsException when the list is empty, as for an empty value.
        return getAsStringList().get(0);
    }

    private String extractValuesFromCondition(String kqlCondition, KQLOperator operator) {
        // The operator text is used as a regex and only the first split counts, so " IN (1, 2)"
        // gives "1, 2". This requires an operator to have been found.
        String kqlValue = kqlCondition.split(operator.toString(), 2)[1].trim();

        if (kqlValue.startsWith("(") && kqlValue.endsWith(")")) {
            return kqlValue.substring(1, kqlValue.length() - 1);
        }
        return kqlValue;
    }

    public boolean getAsBoolean() {
        // new Boolean(String) is true only for "true", ignoring case; any other text gives false.
        return new Boolean(this.getAsString());
    }

    public boolean isNumeric() {
        try {
            // Only the first value is tested, and anything Double.parseDouble accepts counts, such
            // as 1e3.
            Double.parseDouble(getAsString());
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public boolean isDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            df.parse(getAsString());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public boolean isBoolean() {
        String value = getAsString();
        // A case-insensitive match of the first value against true or false.
        if (!StringUtils.isEmpty(value))
            return value.toLowerCase().equals("true") || value.toLowerCase().equals("false");
        return false;
    }

    public Integer getAsInteger() {
        return Integer.parseInt(getAsString());
    }

    public Long getAsLong() {
        return Long.parseLong(getAsString());
    }
}

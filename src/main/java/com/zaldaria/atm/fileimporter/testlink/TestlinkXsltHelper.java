/*
 * Helps map exported test data onto custom fields: lookup tables turn numeric status and priority
 * ids into display names, the shape of a value's text picks a custom field type, and getValue
 * prepares values for output, wrapping multi-line text in CDATA.
 */
package com.zaldaria.atm.fileimporter.testlink;

import com.zaldaria.atm.fileimporter.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TestlinkXsltHelper {

    /**
     * Status ids run from 1 to 7; any other id has no entry.
     */
    private Map<Integer, String> statusIndex = new HashMap<Integer, String>()
    {{
       put(1,"Draft");
       put(2,"Ready for review");
       put(3,"Review in progress");
       put(4,"Rework");
       put(5,"Obsolete");
       put(6,"Future");
       put(7,"Final");
    }};

    /**
     * A higher id means a higher priority: 3 is High and 1 is Low.
     */
    private Map<Integer, String> priorityIndex = new HashMap<Integer, String>()
    {{
        put(3,"High");
        put(2,"Normal");
        put(1,"Low");
    }};

    /**
     * Returns null for an id that is missing from statusIndex.
     */
    public String getDefaultStatus(int defaultId){
        return statusIndex.get(defaultId);
    }

    public String getDefaultPriority(int defaultId){
        return priorityIndex.get(defaultId);
    }

    public String getCurrespondingDataType(String value){

        // Only the first dot is removed before the digit check, so 12.5 is DECIMAL, 12 is NUMBER,
        // and 1.2.3 or -5 fall to text. A null value throws NullPointerException.
        if (StringUtils.isNumeric(value.replaceFirst("\\.", ""))) {

            if (value.indexOf(".") > -1){//if decimal
                return Constants.CustomFields.DECIMAL.name();
            }
            else return Constants.CustomFields.NUMBER.name();
        }
        else
        {//if string

            // Any newline anywhere makes the value multi-line text.
            if (value.indexOf("\n") > -1) return  Constants.CustomFields.MULTI_LINE_TEXT.name();
            return Constants.CustomFields.SINGLE_LINE_TEXT.name();
        }
    }

    public String getValue(String value, String dataType){

        if ((value == null) || (value.isEmpty())){
            return "";
        }

        if ("MULTI_LINE_TEXT".equals(dataType)){

            // The value is trimmed before wrapping, while other types are returned exactly as
            // given.
            return "<![CDATA[".concat(value.trim()).concat("]]>");
        }

        return value;
    }
}

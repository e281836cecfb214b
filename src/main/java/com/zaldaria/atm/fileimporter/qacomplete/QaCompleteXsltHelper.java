/*
 * Translates field type names from an export into custom field type names and reformats each value
 * to suit its type. formatValue matches the names that getCorrespondingType returns, so a caller
 * maps the type first and passes the result on.
 */
package com.zaldaria.atm.fileimporter.qacomplete;

import com.zaldaria.atm.fileimporter.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QaCompleteXsltHelper {

    public String getCorrespondingType(String dataType){

        if ("TextBoxMultiLineLarge".equals(dataType)){

            return Constants.CustomFields.MULTI_LINE_TEXT.name();
        }

        if ("TextBox".equals(dataType)){

            return Constants.CustomFields.SINGLE_LINE_TEXT.name();
        }

        if ("CheckBox".equals(dataType)){

            return Constants.CustomFields.CHECKBOX.name();
        }

        if ("TextBoxDate".equals(dataType)){

            return Constants.CustomFields.DATE.name();
        }

        if ("NumericWithDecimals".equals(dataType)){

            return Constants.CustomFields.DECIMAL.name();
        }

        // Any unrecognized or null type falls back to single-line text, the same name that
        // SINGLE_LINE_TEXT.name() gives.
        return "SINGLE_LINE_TEXT";
    }

    public String formatValue(String value, String dataType) throws ParseException {

        if (null == value || value.isEmpty()) return "";

        if ("DATE".equals(dataType)){

            // Input must be month/day/year and is rewritten as year-month-day; text that cannot be
            // parsed throws ParseException.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

            Date date = formatter.parse(value);

            SimpleDateFormat formatterNew = new SimpleDateFormat("yyyy-MM-dd");

            return formatterNew.format(date);
        }

        if ("CHECKBOX".equals(dataType)){

            // Only the exact string Yes gives true; any other text, including yes, gives false.
            return "Yes".equals(value) ? "true" : "false";
        }

        if ("MULTI_LINE_TEXT".equals(dataType)){

            // A CDATA section keeps markup inside the text literal in the XML output.
            return "<![CDATA[".concat(value).concat("]]>");
        }

        return value;
    }

}

/*
 * Helps map exported case fields onto custom fields. It turns tag names into labels and picks a
 * custom field type from a field's declared kind or from the shape of its value. It also prepares
 * values for that type and splits a string by regex into a List element of Item elements.
 * formatValue is keyed on the names that inferDataType returns.
 */
package com.zaldaria.atm.fileimporter.testrail;

import com.zaldaria.atm.fileimporter.Constants;
import com.zaldaria.atm.fileimporter.GenericXsltHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TestrailXsltHelper {

    /**
     * Underscores become spaces and only the first letter is upper-cased, so custom_steps gives
     * Custom steps; a null tagName throws NullPointerException.
     */
    public String inferCustomFieldNamevalue(String tagName){

        return StringUtils.capitalize(tagName.replace('_',' '));
    }

    /**
     * Checks run in order: an explicit field type wins, then the exact strings "true" or "false",
     * then digits with at most one decimal point, then a yyyy-MM-dd date, then a line break.
     */
    public String inferDataType(String value, String fieldType){

        if("dropdown".equals(fieldType)){
                return Constants.CustomFields.SINGLE_CHOICE_SELECT_LIST.name();
        }

        if("multiSelect".equals(fieldType)){
            return Constants.CustomFields.MULTI_CHOICE_SELECT_LIST.name();
        }

        if ("true".equals(value) || "false".equals(value)){

            return Constants.CustomFields.CHECKBOX.name();
        }
        else
        {
            // replaceOnce drops only the first dot, so 3.14 is DECIMAL while 1.2.3 and -4 go on to
            // the text checks. A null value throws NullPointerException at the date match unless
            // fieldType has already picked a list type.
            if (StringUtils.isNumeric(StringUtils.replaceOnce(value, ".", ""))) {

                if (value.contains(".")){

                    return Constants.CustomFields.DECIMAL.name();
                }

                else
                    return Constants.CustomFields.NUMBER.name();
            }
            else{

                // matches() needs the whole value to fit, so a date followed by a time is not
                // DATE; the digits are not checked as a real calendar date.
                Pattern datePatern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
                Matcher matcher = datePatern.matcher(value);

                if (matcher.matches()){
                    return Constants.CustomFields.DATE.name();
                }
                else{

                    if (value.contains("\n"))
                    {
                        return Constants.CustomFields.MULTI_LINE_TEXT.name();

                    } else {
                        return Constants.CustomFields.SINGLE_LINE_TEXT.name();
                    }
                }
            }
        }

    }

    public String formatValue(String value, String type) {

        // Markdown is converted to HTML before the empty check, so a null or empty value goes to
        // markdownToHtml as it is.
        if (Constants.CustomFields.MULTI_LINE_TEXT.name().equals(type)) {
            return new GenericXsltHelper().markdownToHtml(value);
        }

        // Other types return null rather than an empty string for a missing value.
        if (null == value || value.isEmpty()) return null;

        return value;
    }

    /**
     * Each regex match becomes one Item whose text joins every capturing group that took part, so
     * a pattern with no groups gives empty Items. For example, input a,b with regex ([^,]+) gives
     * two Items, a and b. The List belongs to a new document but is not appended to it.
     */
    public static Node splitToNodes(String input, String regex) throws Exception {

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Element list = doc.createElement("List");

        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(input);

        while (m.find()){

            Element item = doc.createElement("Item");

            StringBuffer sb = new StringBuffer();

            for (int i=1; i <= m.groupCount(); i++) {
                // start(i) is -1 for a group that did not take part, and skipping it keeps a null
                // group(i) out of the buffer.
                if (m.start(i) >= 0) {
                    sb.append(m.group(i));
                }
            }

            Text txt = doc.createTextNode( sb.toString() );

            item.appendChild(txt);

            list.appendChild(item);
        }

        return list;
    }

}

/*
 * Holds one custom field's name, type and text value as bound by JAXB, and converts that text into
 * numbers, booleans or dates. The canParse methods test whether the text fits each kind. The get
 * methods convert it and throw RuntimeException when a number or date cannot be parsed. Dates use
 * the pattern given at construction, or yyyy-MM-dd by default.
 */
package com.zaldaria.atm.fileimporter.elements;

import com.zaldaria.atm.fileimporter.Constants;
import com.zaldaria.atm.fileimporter.utils.DateUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@XmlRootElement
public class CustomFieldElement {

    private final SimpleDateFormat dateFormat;
    /**
     * Allows an optional sign, digits, an optional fraction and only a one-digit negative
     * exponent, so 1.5e-3 matches but 1.5e3, 1.5e-12 and .5 do not.
     */
    private static final Pattern numberRegex = Pattern.compile("[-+]?\\d+(\\.\\d+)?([eE]-\\d)?");
    /**
     * Every instance made with the no-argument constructor uses this same formatter object.
     */
    private static final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private String type;

    private String name;

    private String valueAid;

    private String value;

    public CustomFieldElement() {
        this.dateFormat = defaultDateFormat;
    }

    public CustomFieldElement(String dateFormatPattern) {
        this.dateFormat = new SimpleDateFormat(dateFormatPattern);
    }

    public Integer getIntValue() {
        // The conversion truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2.
        return parseDouble().intValue();
    }

    public Double getDecimalValue() {
        return parseDouble();
    }

    public Boolean getBooleanValue() {
        // Any text other than true in some casing yields false, and a null value throws
        // NullPointerException.
        return Boolean.valueOf(getValue().toLowerCase());
    }

    public Date getUTCDateValue() {
        // Null means there is no value; otherwise the date passes through DateUtils.fixMissingYear
        // and becomes a Date whose fields in the JVM default zone equal its UTC fields.
        Date parsedDate = getDateValue();
        return parsedDate == null
                ? null
                : new DateTime(DateUtils.fixMissingYear(parsedDate), DateTimeZone.UTC).toLocalDateTime().toDate();
    }

    public Date getDateValue() {
        // Null and empty text both mean no date; other text must fit the pattern, or a
        // RuntimeException carrying the text is thrown.
        if (getValue() != null && !getValue().isEmpty()) {
            try {
                return dateFormat.parse(getValue());
            } catch (ParseException e) {
                throw new RuntimeException("It is not possible to parse date value: " + getValue(), e);
            }
        }
        return null;
    }


    @XmlAttribute
    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    @XmlAttribute
    public String getType() {
        return this.type;
    }

    public void setType(String value) {
        this.type = value;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getValueAid() {
        return this.valueAid;
    }

    public void setValueAid(String valueAid) {
        this.valueAid = valueAid;
    }

    @XmlJavaTypeAdapter(ExportCdataAdapter.class)
    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean canParseNumber() {
        // The value must not be null, and matches() requires the whole text to fit, so "12 "
        // fails.
        return numberRegex.matcher(this.getValue()).matches();
    }

    public boolean canParseBoolean() {
        String lowerCaseValue = this.getValue().toLowerCase();
        return "true".equals(lowerCaseValue) || "false".equals(lowerCaseValue);
    }

    public boolean canParseDate() {
        try {
            // DateFormat.parse may stop before the end of the text, so a valid date followed by
            // extra characters still counts; any exception, including one caused by null, gives
            // false.
            dateFormat.parse(this.getValue());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isRichText() {
        // The type must equal the MULTI_LINE_TEXT constant's name exactly.
        return Constants.CustomFields.MULTI_LINE_TEXT.name().equals(this.getType());
    }

    private Double parseDouble() {
        try {
            // The English locale reads '.' as the decimal point and ',' as grouping, so "1,234.5"
            // gives 1234.5; parsing stops at the first unusable character, so "1.5abc" gives 1.5.
            NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
            return format.parse(getValue()).doubleValue();
        } catch (ParseException e) {
            throw new RuntimeException("Wrong number format. Expected '.' as decimal separator: " + getValue(), e);
        }
    }
}

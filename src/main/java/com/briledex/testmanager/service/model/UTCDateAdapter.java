/*
 * Converts between ISO-8601 text and stored dates for JAXB; unmarshal and marshal are the two
 * directions, and null maps to null both ways.
 */
package com.briledex.testmanager.service.model;

import com.briledex.testmanager.utils.DateUtils;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Binds dates as ISO-8601 text in UTC. Stored dates hold the UTC wall-clock time (see
 * {@link DateUtils#getCurrentUTCDate()}), so a parsed instant is turned into its UTC wall-clock
 * time, and a stored date is written in {@link DateUtils#DEFAULT_DATE_FORMAT}. Text without an
 * offset is read as UTC, and a date alone as its midnight.
 */
public class UTCDateAdapter extends XmlAdapter<String, Date> {

    private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withZoneUTC();

    @Override
    public Date unmarshal(String value) {
        // Blank or whitespace-only text gives null instead of a parse error; other text is trimmed
        // before parsing.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Example: "10:00+02:00" is 08:00 UTC, so the result is a Date whose fields read 08:00 in
        // the JVM's zone.
        return PARSER.parseDateTime(value.trim()).toLocalDateTime().toDate();
    }

    @Override
    public String marshal(Date date) {
        return date == null ? null : DateUtils.toDefaultFormat(date);
    }
}

/*
 * Reads a JSON file that is already in the custom format from the given stream into a
 * CustomFormatContainer using a Jackson ObjectMapper. Any IOException, malformed or mismatched
 * JSON included, surfaces as InvalidCustomFormatJsonFileException without the original cause.
 */
package com.zaldaria.tm4j.automation.transformer;

import com.zaldaria.tm4j.automation.customformat.CustomFormatContainer;
import com.zaldaria.tm4j.automation.exception.InvalidCustomFormatJsonFileException;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.ObjectMapper;

public class CustomFormatParser {
    private InputStream inputStream;

    public CustomFormatParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public CustomFormatContainer parse() {
        CustomFormatContainer customFormatContainer;
        try {
            customFormatContainer = new ObjectMapper().readValue(inputStream, CustomFormatContainer.class);
        } catch (IOException e) {
            throw new InvalidCustomFormatJsonFileException();
        }
        return customFormatContainer;
    }
}

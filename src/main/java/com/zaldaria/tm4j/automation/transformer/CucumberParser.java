/*
 * Reads a Cucumber JSON report from the given stream into a CucumberContainer using a Jackson
 * ObjectMapper. Any IOException, malformed JSON included, is rethrown as
 * InvalidCucumberJsonFileException without the original cause.
 */
package com.zaldaria.tm4j.automation.transformer;

import com.zaldaria.tm4j.automation.cucumber.CucumberContainer;
import com.zaldaria.tm4j.automation.exception.InvalidCucumberJsonFileException;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.ObjectMapper;

public class CucumberParser {
    private InputStream inputStream;

    public CucumberParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public CucumberContainer parse() {
        CucumberContainer cucumberContainer;
        try {
            cucumberContainer = new ObjectMapper().readValue(inputStream, CucumberContainer.class);
        } catch (IOException e) {
            throw new InvalidCucumberJsonFileException();
        }

        return cucumberContainer;
    }
}

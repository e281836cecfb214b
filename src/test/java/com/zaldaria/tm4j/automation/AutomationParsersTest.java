/*
 * Feeds JSON strings through the two automation result parsers. CucumberParser output goes through
 * CustomFormatConverter into the same CustomFormatContainer that CustomFormatParser produces
 * directly. Both paths are checked on execution names, test case keys and status names. Malformed
 * input must raise each parser's own exception type.
 */
package com.zaldaria.tm4j.automation;

import com.zaldaria.tm4j.automation.customformat.CustomFormatContainer;
import com.zaldaria.tm4j.automation.customformat.CustomFormatExecution;
import com.zaldaria.tm4j.automation.exception.InvalidCucumberJsonFileException;
import com.zaldaria.tm4j.automation.exception.InvalidCustomFormatJsonFileException;
import com.zaldaria.tm4j.automation.transformer.CucumberParser;
import com.zaldaria.tm4j.automation.transformer.CustomFormatConverter;
import com.zaldaria.tm4j.automation.transformer.CustomFormatParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AutomationParsersTest {

    // Cucumber JSON as cucumber-jvm writes it; the second run of "Valid user" fails, so it wins.
    private static final String CUCUMBER_JSON = "[{\"uri\":\"features/login.feature\",\"id\":\"login\","
            + "\"keyword\":\"Feature\",\"name\":\"Login\",\"line\":1,\"tags\":[{\"name\":\"@smoke\",\"line\":1}],"
            + "\"elements\":["
            + scenario("Valid user", "[{\"name\":\"@smoke\",\"line\":1},{\"name\":\"@TestCaseKey=ABC-T1\",\"line\":3}]", "passed", "passed")
            + "," + scenario("Valid user", "[{\"name\":\"@TestCaseKey=ABC-T1\",\"line\":3}]", "passed", "failed")
            + "," + scenario("Guest", "[]", "undefined", "passed")
            + "]}]";

    /**
     * Every scenario gets the same id and line, so only its name and tags tell them apart. status1
     * goes to a first step that has a match and a duration, and status2 goes to a second step that
     * has neither.
     */
    private static String scenario(String name, String tags, String status1, String status2) {
        return "{\"id\":\"login;x\",\"keyword\":\"Scenario\",\"name\":\"" + name + "\",\"line\":4,"
                + "\"type\":\"scenario\",\"tags\":" + tags + ",\"steps\":["
                + "{\"keyword\":\"Given \",\"name\":\"a user\",\"line\":5,\"match\":{\"location\":\"Steps.a()\"},"
                + "\"result\":{\"status\":\"" + status1 + "\",\"duration\":1000}},"
                + "{\"keyword\":\"Then \",\"name\":\"in\",\"line\":6,\"result\":{\"status\":\"" + status2 + "\"}}]}";
    }

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void cucumberScenariosBecomeExecutionsWithTagKeyAndWorstStatus() {
        CustomFormatContainer container = CustomFormatConverter.convert(new CucumberParser(stream(CUCUMBER_JSON)).parse());

        // Collectors.toMap throws on duplicate names, so this line also checks that the two "Valid
        // user" runs merge into one execution.
        Map<String, CustomFormatExecution> byName = container.getExecutions().stream()
                .collect(Collectors.toMap(CustomFormatExecution::getName, Function.identity()));
        assertEquals(2, byName.size());
        // The name is the feature name, a colon and the scenario name, and the key is taken from
        // the @TestCaseKey= tag.
        assertEquals("ABC-T1", byName.get("Login: Valid user").getTestCaseKey());
        // The second run has a failed step, so Fail wins over the first run's passes.
        assertEquals("Fail", byName.get("Login: Valid user").getTM4JStatusName());
        assertNull(byName.get("Login: Guest").getTestCaseKey());
        // Guest has no key tag, so its key stays null; an undefined step next to a passed one
        // gives Blocked.
        assertEquals("Blocked", byName.get("Login: Guest").getTM4JStatusName());
    }

    @Test
    void customFormatExecutionsKeepKeyOrFallBackToSource() {
        // The second execution has no testCase object at all.
        String json = "{\"version\":1,\"executions\":["
                + "{\"source\":\"LoginTest.java\",\"result\":\"Passed\",\"testCase\":{\"key\":\"ABC-T2\"}},"
                + "{\"source\":\"GuestTest.java\",\"result\":\"Failed\"}]}";
        CustomFormatContainer container = new CustomFormatParser(stream(json)).parse();

        // One key per execution in order, with null kept where the key is missing.
        assertEquals(Arrays.asList("ABC-T2", null), container.getTestCaseKeys());
        assertEquals("Pass", container.getExecutions().get(0).getTM4JStatusName());
        // With no test case key and no name, the source file name is used as the execution name.
        assertEquals("GuestTest.java", container.getExecutions().get(1).getName());
        assertEquals("Fail", container.getExecutions().get(1).getTM4JStatusName());
    }

    @Test
    void malformedFilesThrowTheirInvalidFileException() {
        // Truncated JSON in both formats; each parser must raise its own exception type.
        assertThrows(InvalidCucumberJsonFileException.class, () -> new CucumberParser(stream("[{\"name\":")).parse());
        assertThrows(InvalidCustomFormatJsonFileException.class, () -> new CustomFormatParser(stream("{\"executions\":[")).parse());
    }
}

/*
 * Wraps a test case's BDD script, which must hold only steps, into a complete Gherkin feature for
 * that test case. build first rejects a null script and any line starting with a Feature,
 * Background, Scenario or Scenario Outline keyword. It also rejects a script that already parses
 * as a full single-scenario feature in some dialect. It then assembles the header lines followed
 * by the indented script. For a non-blank script, it finally requires the result to parse in the
 * English dialect. Every rejection throws InvalidBDDScriptException carrying the test case name,
 * key and script.
 */
package com.zaldaria.tm4j.automation.transformer;

import com.zaldaria.tm4j.automation.exception.InvalidBDDScriptException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FeatureFileContentBuilder {
    private static final String INDENT = "    ";
    private static final String LINE_BREAK = "\n";
    private static final String SPACE = " ";

    private static final String FEATURE_KEYWORD = "Feature:";
    private static final String TEST_CASE_KEY_TAG = "@TestCaseKey=";
    private static final String BACKGROUND_KEYWORD = "Background:";
    private static final String SCENARIO_KEYWORD = "Scenario:";
    private static final String SCENARIO_OUTLINE_KEYWORD = "Scenario Outline:";
    private static final String EXAMPLES_KEYWORD = "Examples:";

    public String build(String testCaseName, String testCaseKey, String bddScriptText) {
        // Must run first, because the later checks call split and trim on the script.
        isNotNull(testCaseName, testCaseKey, bddScriptText);
        isNotUsingNotAllowedKeywords(testCaseName, testCaseKey, bddScriptText);
        isNotValidForAnyGherkinDialects(testCaseName, testCaseKey, bddScriptText);

        String featureContent = buildFeatureContent(testCaseName, testCaseKey, bddScriptText);

        // A blank script produces a scenario with no steps, which GherkinValidator treats as
        // invalid, so the English check is skipped and the header-only feature is returned.
        if(!bddScriptText.trim().isEmpty()) {
            isValidForEnglishGherkinDialect(testCaseName, testCaseKey, featureContent);
        }

        return featureContent;
    }

    private void isNotUsingNotAllowedKeywords(String testCaseName, String testCaseKey, String content) {
        Arrays
                .stream(content.split(LINE_BREAK))
                .forEach(l -> {
                    // Trimming catches keywords on indented lines too, but only line starts are
                    // checked, so "Given Scenario: x" passes. Examples is not banned; it instead
                    // turns the scenario into an outline.
                    if(checkLineForNotAllowedKeyword(l.trim()))
                        throw new InvalidBDDScriptException(testCaseName, testCaseKey, content);
                });
    }

    private boolean checkLineForNotAllowedKeyword(String line) {
        List<String> notAllowedKeywords = Arrays.asList(
                FEATURE_KEYWORD,
                BACKGROUND_KEYWORD,
                SCENARIO_KEYWORD,
                SCENARIO_OUTLINE_KEYWORD);

        return notAllowedKeywords.stream().anyMatch(line::startsWith);
    }

    // The script must hold only steps; if it parses as a complete feature in any dialect it is rejected
    private void isNotValidForAnyGherkinDialects(String testCaseName, String testCaseKey, String content) {
        Boolean isValid = new GherkinValidator(content).isValidForAtLeastOneDialect();
        if(isValid)
            throw new InvalidBDDScriptException(testCaseName, testCaseKey, content);
    }

    private void isNotNull(String testCaseName, String testCaseKey, String content) {
        if(content == null)
            throw new InvalidBDDScriptException(testCaseName, testCaseKey, null);
    }

    private void isValidForEnglishGherkinDialect(String testCaseName, String testCaseKey, String content) {
        Boolean isValid = new GherkinValidator(content).isValidForEnglishDialect();
        if(!isValid)
            throw new InvalidBDDScriptException(testCaseName, testCaseKey, content);
    }

    private String buildFeatureContent(String testCaseName, String testCaseKey, String bddScriptText) {
        return
            buildFeatureKeywordLine(testCaseName) +
            buildTestCaseKeyTagLine(testCaseKey) +
            buildScenarioKeywordLine(testCaseName, bddScriptText) +
            buildTwoIndentsLine() +
            buildBddScriptText(bddScriptText);
    }

    private String buildFeatureKeywordLine(String testCaseName) {
        return FEATURE_KEYWORD + SPACE + testCaseName + LINE_BREAK;
    }

    private String buildTestCaseKeyTagLine(String testCaseKey) {
        return INDENT + TEST_CASE_KEY_TAG + testCaseKey + LINE_BREAK;
    }

    /**
     * Any trimmed line starting with "Examples:" switches the header to Scenario Outline, because
     * Gherkin example tables belong only under outlines.
     */
    private String buildScenarioKeywordLine(String testCaseName, String bddScriptText) {
        if(hasExamplesSection(bddScriptText)) {
            return INDENT + SCENARIO_OUTLINE_KEYWORD + SPACE + testCaseName + LINE_BREAK;
        } else {
            return INDENT + SCENARIO_KEYWORD + SPACE + testCaseName + LINE_BREAK;
        }
    }

    private boolean hasExamplesSection(String bddScriptText) {
        return Arrays
                .stream(bddScriptText.split(LINE_BREAK))
                .anyMatch(l -> l.trim().startsWith(EXAMPLES_KEYWORD));
    }

    /**
     * Adds a line of eight spaces between the scenario header and the first step.
     */
    private String buildTwoIndentsLine() {
        return INDENT + INDENT + LINE_BREAK;
    }

    /**
     * Each line gets two indents so it sits under the scenario. Splitting is on "\n" only, so a
     * "\r" from CRLF input stays at the end of each line.
     */
    private String buildBddScriptText(String bddScriptText) {
        return Arrays
                .stream(bddScriptText.split(LINE_BREAK))
                .map(l -> INDENT + INDENT + l)
                .collect(Collectors.joining(LINE_BREAK));
    }
}

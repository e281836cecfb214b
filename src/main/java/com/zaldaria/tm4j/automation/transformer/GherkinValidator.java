/*
 * Checks whether a text parses with the Gherkin parser as a feature holding exactly one scenario
 * definition with at least one step. It can test the English dialect alone or every language the
 * dialect provider lists. A null text is invalid for both checks, and parser exceptions yield
 * false instead of propagating.
 */
package com.zaldaria.tm4j.automation.transformer;

import gherkin.AstBuilder;
import gherkin.GherkinDialectProvider;
import gherkin.Parser;
import gherkin.ParserException;
import gherkin.TokenMatcher;
import gherkin.ast.Feature;
import gherkin.ast.GherkinDocument;
import gherkin.ast.ScenarioDefinition;

import java.util.List;

public class GherkinValidator {
    private String content;

    public GherkinValidator(String content) {
        this.content = content;
    }

    public Boolean isValidForAtLeastOneDialect() {
        if(content == null)
            return false;

        GherkinDialectProvider gherkinDialectProvider = new GherkinDialectProvider();
        List<String> languages = gherkinDialectProvider.getLanguages();

        return languages.stream().anyMatch(this::isValidForDialect);
    }

    public Boolean isValidForEnglishDialect() {
        if(content == null)
            return false;

        return isValidForDialect("en");
    }

    /**
     * A new TokenMatcher and parser are built for each dialect, so keywords match only in that
     * dialect's language. Requiring exactly one child makes a feature with two scenarios fail.
     */
    private Boolean isValidForDialect(String dialect) {
        TokenMatcher matcher = new TokenMatcher(dialect);
        Parser<GherkinDocument> parser = new Parser<>(new AstBuilder());

        try {
            GherkinDocument gherkinDocument = parser.parse(this.content, matcher);
            Feature feature = gherkinDocument.getFeature();
            if (feature == null)
                return false;

            List<ScenarioDefinition> scenarios = feature.getChildren();
            if (scenarios.size() != 1)
                return false;

            ScenarioDefinition scenario = scenarios.get(0);
            if (scenario.getSteps().isEmpty())
                return false;

        } catch (ParserException ex) {
            return false;
        }
        return true;
    }
}

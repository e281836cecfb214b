/*
 * Finds the first comparison operator in a condition whose field name is already removed. It keeps
 * the exact matched text, which KQLValue later uses to split off the value.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KQLOperator {
    private final String operator;
    private boolean like;

    public KQLOperator(String kqlCondition) {
        this.operator = extractOperatorFromCondition(kqlCondition);
    }

    private String extractOperatorFromCondition(String kqlCondition) {
        // The leftmost match wins, and at one position the alternatives are tried in order, so "IS
        // NOT" beats "IS" and "!=" beats "=". With no operator the text stays null, so isIn and
        // isLike then throw.
        Pattern operatorPattern = Pattern.compile("(IS\\s+NOT|IS|IN|NOT\\s+IN|!=|>=|<=|=|>|<|~)");

        Matcher operatorMatcher = operatorPattern.matcher(kqlCondition);

        if (operatorMatcher.find()) {
            return operatorMatcher.group();
        }

        return null;
    }

    public boolean isIn() {
        return operator.equals("IN");
    }

    @Override
    public String toString() {
        return operator;
    }

    public boolean isLike() {
        return operator.equals("~");
    }

}

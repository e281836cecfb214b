/*
 * Parses a field selection expression such as a(b,c(d)) into a flat list of dotted paths and
 * answers questions about it. The constructor strips whitespace, repeatedly rewrites innermost
 * name(list) groups into name.item lists until none remain, then splits the result on commas. For
 * a(b,c(d)), the first pass turns c(d) into c.d, giving a(b,c.d), and the second gives a.b,a.c.d.
 * matchField tests an exact path. hasNestedFields and contains test prefixes and path segments,
 * and getNestedFields rebuilds the sub-selection under a name in the same comma form.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Defines a simple pattern-matching scheme based on simple regex methods.
 *
 * <p>
 * Supports nested fields function like this <code>field1(field2,field3(field31,field32))</code>.
 * </p>
 *
 */
public class FieldMatcher {

    private static final String WHITE_SPACE_REGEX = "\\s+";
    /**
     * Matches a dotted name followed by a parenthesised list that has no inner parentheses, so
     * only the innermost group is matched on each pass; group 1 is the name and group 3 the list.
     */
    private static final Pattern SINGLE_COMPLEX_PATTERN = Pattern.compile("(\\w+(\\.\\w+)*)\\((\\w+((\\.|,)\\w+)*)\\)");
    /**
     * Picks out each comma-separated item, dots included, from a group's list.
     */
    private static final Pattern SINGLE_SIMPLE_PATTERN = Pattern.compile("(\\w+\\.?)+");

    /**
     * Flat dotted paths such as a.b and a.c.d.
     */
    private final List<String> expressions;

    public FieldMatcher(String fieldNamesExpression) {

        expressions = transformToSimpleExpressions(fieldNamesExpression.replaceAll(WHITE_SPACE_REGEX, ""));
    }

    public boolean matchField(String fieldName) {

        // Exact match only; for [a.b, a.c.d], "a.b" matches but "a" and "c.d" do not.
        return expressions.contains(fieldName);
    }

    public boolean hasNestedFields(String fieldName) {

        // The name is not anchored or quoted, so with [a.b, a.c.d] the name "c" also counts as
        // nested because "c." appears inside a.c.d.
        Pattern fieldNamePattern = Pattern.compile(fieldName + "(\\.|\\()");
        for (String expression : expressions) {

            if (fieldNamePattern.matcher(expression).find()) {

                return true;
            }
        }

        return false;
    }

    public boolean contains(String fieldName) {

        // A dotted name whose parent path has no selected children is accepted outright; with
        // [a.b], "x.y" passes because "x" has no nested fields.
        if (fieldName.contains(".") && !hasNestedFields(fieldName.substring(0, fieldName.lastIndexOf('.')))) {

            return true;
        }

        // Matches the name after the start or a dot, followed by a dot or the end of an expression.
        Pattern fieldNamePattern = Pattern.compile("(^|\\.)" + fieldName + "(\\.|$)");
        for (String expression : expressions) {

            if (fieldNamePattern.matcher(expression).find()) {

                return true;
            }
        }

        return false;
    }

    public String getNestedFields(String fieldName) {

        // Null when nothing is nested. A name found only mid-path, such as "c" in a.c.d, passes
        // this check but matches no prefix below, so it yields an empty string.
        if (!hasNestedFields(fieldName)) return null;

        Collection<String> filteredList = Collections2.filter(expressions, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                // Only expressions that start with the name count; for "a" on [a.b, a.c.d], both
                // pass.
                return input.startsWith(fieldName + ".");
            }
        });

        return Joiner.on(",").join(Collections2.transform(filteredList, new Function<String, String>() {
            @Nullable
            @Override
            public String apply(@Nullable String input) {
                // Strips the "a." prefix, so the example becomes "b,c.d", ready to build a nested
                // FieldMatcher.
                return input.substring((fieldName + ".").length());
            }
        }));
    }

    private List<String> transformToSimpleExpressions(String withoutWhitespace) {

        Matcher matcher = SINGLE_COMPLEX_PATTERN.matcher(withoutWhitespace);
        StringBuffer simpleExpressions;
        do {
            simpleExpressions = new StringBuffer();
            // Each pass starts from the beginning of the text produced by the previous pass.
            matcher.reset();
            while (matcher.find()) {

                // Names and items match only word characters and dots, so the replacement text
                // never contains '$' or '\' that appendReplacement would treat specially.
                matcher.appendReplacement(simpleExpressions,
                        transformToSingleExpression(matcher.group(1), matcher.group(3)));
            }

            matcher.appendTail(simpleExpressions);
            // Re-scanning the rewritten text lets the loop continue while any group is still left.
            // Input without parentheses needs one pass, so "id" yields [id].
            matcher.reset(simpleExpressions.toString());

        } while (matcher.find());

        // An empty expression splits into a single empty string, so matchField("") is true for new
        // FieldMatcher("").
        return Arrays.asList(simpleExpressions.toString().split(","));
    }

    private String transformToSingleExpression(String simple, String nested) {

        StringBuffer stringBuffer = new StringBuffer();
        Matcher matcher = SINGLE_SIMPLE_PATTERN.matcher(nested);

        while (matcher.find()) {

            if (stringBuffer.length() != 0) {

                stringBuffer.append(',');
            }

            // Example: name "a" with list "b,c.d" becomes "a.b,a.c.d".
            stringBuffer.append(simple).append('.').append(matcher.group());
        }

        return stringBuffer.toString();
    }
}

/*
 * Finds {name} placeholders in HTML step content and fills them from test data, test-case
 * parameters or parameter decorators. Each replaceVars method builds a lookup from a trimmed name
 * to a value and hands it to replaceContentVarsByValues. That method scans the content and
 * substitutes each resolved name through replaceVarByValue, leaving names without a value in
 * place. Separate helpers wrap bare placeholders in editor span tags and list the placeholder
 * names.
 */
package com.briledex.testmanager.service.utils;

import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.steps.builder.decorator.ParameterDecorator;
import com.briledex.testmanager.model.steps.builder.decorator.StepParameterDecorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class StepVarReplacement {

    /**
     * Matches one or more characters other than braces between "{" and "}". "{}" doesn't match,
     * and in "{a{b}}" only "{b}" does.
     */
    public static final String VAR_REGEX = "\\{[^\\{\\}]+\\}";

    public static String replaceVarsByTestData(String content, TestDataEntity testData) {
        if (content == null) {
            return null;
        }
        if (testData != null) {
            Function<String, String> extractValue = fieldName -> {
                // The test data map is rebuilt for every placeholder found.
                Map<String, Object> formattedTestData = TestDataUtils.formatTestData(testData);
                return formattedTestData.containsKey(fieldName.trim()) ? extractValueFromTestData(formattedTestData, fieldName) : null;
            };
            return replaceContentVarsByValues(content, extractValue);
        }
        return content;
    }

    public static String replaceVarsByParameters(String content, List<TestCaseParameterEntity> parameters, StepParameterDecorator... stepParameters) {
        if (content == null) {
            return null;
        }
        if ((parameters == null) || parameters.isEmpty()) {
            return content;
        }

        Function<String, String> extractValue = fieldName -> {
            Optional<TestCaseParameterEntity> parameter = parameters.stream().filter(p -> p.getName().equals(fieldName.trim())).findFirst();
            if (parameter.isPresent()) {
                // A step-level value for the same parameter ID takes priority over the parameter's
                // default value.
                Optional<StepParameterDecorator> parameterOverriding = Arrays.stream(stepParameters).filter(sp -> sp.getTestCaseParameter().getID() == parameter.get().getID()).findFirst();
                return parameterOverriding.isPresent() ? parameterOverriding.get().getValue() : parameter.get().getDefaultValue();
            }
            return null;
        };

        return replaceContentVarsByValues(content, extractValue);
    }

    public static String replaceVarsByParameters(String content, List<ParameterDecorator> parameters) {
        if (content == null) {
            return null;
        }
        if ((parameters == null) || parameters.isEmpty()) {
            return content;
        }

        Function<String, String> extractValue = fieldName -> {
            Optional<ParameterDecorator> parameter = parameters.stream().filter(p -> p.getName().equals(fieldName.trim())).findFirst();
            if (parameter.isPresent()) return parameter.get().getValue();
            return null;
        };

        return replaceContentVarsByValues(content, extractValue);
    }

    public static String replaceContentVarsByValues(String content, Function<String, String> extractValue) {
        String newContent = content;
        Pattern pattern = Pattern.compile(VAR_REGEX);
        Matcher matcher = pattern.matcher(content);
        // Matching runs over the original content while replacements go into newContent, so
        // inserted values are never scanned again. A name that appears twice is replaced
        // everywhere on its first match.
        while (matcher.find()) {
            String fieldName = extractFieldName(matcher);
            String value = extractValue.apply(fieldName);
            // A null value leaves the placeholder as written.
            if (value != null) {
                newContent = replaceVarByValue(newContent, fieldName, value);
            }
        }
        return newContent;
    }

    public static String insertAtWhoSpanTagInContent(String content) {
        if (content == null) {
            return null;
        }
        // Skips placeholders directly after ">" or directly before "</span>", so wrapped ones
        // aren't wrapped again. Example: "Hi {name}" becomes "Hi <span
        // class="atwho-inserted">{name}</span>".
        Pattern pattern = Pattern.compile("(?<!>)" + VAR_REGEX + "(?!<\\/span>)");
        Matcher matcher = pattern.matcher(content);
        StringBuffer wrapped = new StringBuffer();
        while (matcher.find()) {
            String matchedContent = matcher.group();
            // Replaces only the current match.
            matcher.appendReplacement(wrapped, Matcher.quoteReplacement(String.format("<span class=\"atwho-inserted\">%s</span>", matchedContent)));
        }
        matcher.appendTail(wrapped);
        return wrapped.toString();
    }

    public static List<String> extractVariableNamesFromContent(String content) {
        // StringUtils.isEmpty covers both null and empty content.
        if (StringUtils.isEmpty(content)) {
            return new ArrayList<>();
        }

        Pattern pattern = Pattern.compile(VAR_REGEX);
        Matcher matcher = pattern.matcher(content);

        List<String> variableNames = new ArrayList<>();
        while (matcher.find()) {
            variableNames.add(matcher.group());
        }

        // Only the braces are removed. Names keep their surrounding spaces, duplicates and order
        // of appearance.
        return variableNames.stream().map(variableName -> variableName.replaceAll("(\\{|\\})", "")).collect(Collectors.toList());
    }

    /**
     * Only a variable forming an element's entire text, as ">{name}<", is replaced. The ">" is
     * consumed, so the attributes go into the preceding tag. Example: `<span>{ user }</span>` with
     * "a&b" gives `<span title="user" data-test-param-name="user">a&amp;b</span>`.
     */
    private static String replaceVarByValue(String newContent, String fieldName, String value) {
        String regexParamName = Matcher.quoteReplacement(fieldName);
        String paramName = Matcher.quoteReplacement(StringEscapeUtils.escapeHtml(fieldName.trim()));

        // The value and the trimmed name are HTML-escaped, and the value is quoted so "$" and "\"
        // in it stay literal in replaceAll.
        String replacement = String.format(" title=\"%s\" data-test-param-name=\"%s\">%s<", paramName, paramName, Matcher.quoteReplacement(StringEscapeUtils.escapeHtml(value)));
        // Uses the untrimmed name, so the spacing inside the braces must match the content
        // exactly.
        String replacementRegex = Pattern.quote(">" + "{" + regexParamName + "}" + "<");
        return newContent.replaceAll(replacementRegex, replacement);
    }

    private static String extractFieldName(Matcher matcher) {
        // Spaces inside the braces are kept here; the lookups trim them.
        return matcher.group().replace("{", "").replace("}", "");
    }

    private static String extractValueFromTestData(Map<String, Object> param, String fieldName) {
        // Expects the nested entry map built by formatTestData. For a data-set entry, its "value"
        // is the linked item's name.
        Map value = (Map)param.get(fieldName.trim());
        return value.get("value").toString();
    }

}

/*
 * Finds the issues linked to non-archived test cases whose given field matches the given value or
 * values. The first argument names either a built-in field from allowedFields or an existing
 * custom field, and the rest are values. validate checks the argument count (2 to 10), the field
 * name and, for estimatedTime, the hh:mm format. getValues turns the arguments into a KQL string
 * through createKqlQuery, then has kqlQueryFactory parse it and build it on top of a base
 * link-to-test-case query. JqlUtils.findIssueIds runs the result, and a KQL parse or build failure
 * yields no issues rather than an error.
 */
package com.briledex.testmanager.jql;

import com.zaldaria.atm.kqlfilter.InvalidQueryException;
import com.zaldaria.atm.kqlfilter.KqlUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.base.Joiner;
import com.briledex.testmanager.model.activeobjects.CustomFieldEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.service.aokql.KqlQueryFactory;
import com.briledex.testmanager.service.report.SteroidedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import net.java.ao.Query;

public class CoveredByTestCasesHavingField extends AbstractJqlFunction {

    private static final int MAX_JQL_FUNCTION_ARGUMENT_NUMBER = 10;
    /**
     * The built-in field names accepted as the first argument, matched exactly and
     * case-sensitively, and also listed in the error message; any other name must exist as a
     * custom field.
     */
    private static final String[] allowedFields = {
            "projectKey",
            "name",
            "status",
            "priority",
            "component",
            "folder",
            "estimatedTime",
            "labels",
            "owner"
    };

    private final ActiveObjects activeObjects;
    private final KqlQueryFactory kqlQueryFactory;
    /**
     * Two-digit hours and minutes from 00 to 59: "01:30" and "99:59" match, "1:30" and "10:60" do
     * not; shared by validation and conversion.
     */
    private final Pattern pattern = Pattern.compile("(\\d\\d):([0-5]\\d)");

    public CoveredByTestCasesHavingField(@ComponentImport ActiveObjects activeObjects, KqlQueryFactory kqlQueryFactory) {
        this.activeObjects = activeObjects;
        this.kqlQueryFactory = kqlQueryFactory;
    }

    @Override
    @Nonnull
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        return validate(operand);
    }

    @Override
    @Nonnull
    public MessageSet validate(User user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        return validate(operand);
    }

    private MessageSet validate(@Nonnull FunctionOperand operand) {
        // The field stays null only when there are no arguments, which the count check already
        // reports, so the later checks never see a null field.
        String field = operand.getArgs().isEmpty() ? null : operand.getArgs().get(0);
        MessageSet messages = new NumberOfArgumentsValidator(getMinimumNumberOfExpectedArguments(), MAX_JQL_FUNCTION_ARGUMENT_NUMBER, getI18n())
                .validate(operand);
        // Checks run in order and each runs only if no error has been reported yet; isCustomField,
        // which queries the database, runs only for names not in allowedFields.
        if (!messages.hasAnyErrors() && !Arrays.asList(allowedFields).contains(field) && !isCustomField(field)) {
            messages.addErrorMessage(getI18n().getText(
                    "ktm.jql.covered_by_test_cases_having_field.error.fields",
                    Joiner.on(", ").join(allowedFields)));
        }

        // validate estimatedTime values
        if (!messages.hasAnyErrors() && !validEstimatedTimeValue(operand)) {
            messages.addErrorMessage(getI18n().getText("ktm.jql.covered_by_test_cases_having_field.error.estimated_time"));
        }

        return messages;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext creationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause clause) {
        // Same base as coveredBy: only non-archived test cases and complete links. build adds the
        // KQL conditions to this query.
        SteroidedQuery baseQuery = new SteroidedQuery(Query.select("ID,ISSUE_ID")
                .alias(IssueLinkEntity.class, "issueLink")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "issueLink.TEST_CASE_ID = testCase.ID")
                .where("(testCase.ARCHIVED IS NULL OR testCase.ARCHIVED = ?) AND issueLink.ISSUE_ID IS NOT NULL AND issueLink.TEST_CASE_ID IS NOT NULL", false));

        try {
            // The KQL goes from create through parse to build; parse or build may throw the
            // InvalidQueryException handled below.
            SteroidedQuery query = kqlQueryFactory.create(createKqlQuery(operand))
                    .parse()
                    .build(baseQuery);

            return JqlUtils.findIssueIds(activeObjects, query, operand);
        } catch (InvalidQueryException e) {
            // if the kql query is invalid, return an empty list
            return new ArrayList<>();
        }
    }

    /**
     * The first matching case decides the shape, and the value type is judged only from
     * args.get(1), with dates tested before numbers. For example, ("estimatedTime","01:30") gives
     * estimatedTime = 5400000, and ("priority","High","Low") gives priority IN ("High", "Low"). A
     * single date becomes a start-of-day to end-of-day range. A range of times, dates or numbers
     * uses only args 1 and 2. A single text value uses ~ for name and = for other fields.
     */
    private String createKqlQuery(FunctionOperand operand) {
        List<String> args = operand.getArgs();
        String field = KqlUtils.normalizeFieldName(args.get(0));

        if ("estimatedTime".equals(field)) {
            if (isRange(args)) {
                return field + " >= " + getTimeInMilliseconds(args.get(1))
                        + " AND " + field + " <= " + getTimeInMilliseconds(args.get(2));
            }
            return field + " = " + getTimeInMilliseconds(args.get(1));
        } else if (KqlUtils.isDateValue(args.get(1))) {
            if (isRange(args)) {
                return field + " >= \"" + KqlUtils.convertDateToBeginningOfDay(args.get(1))
                        + "\" AND " + field + " <= \"" + KqlUtils.convertDateToEndOfDay(args.get(2)) + "\"";
            }
            return field + " >= \"" + KqlUtils.convertDateToBeginningOfDay(args.get(1))
                    + "\" AND " + field + " <= \"" + KqlUtils.convertDateToEndOfDay(args.get(1)) + "\"";
        } else if (KqlUtils.isNumberValue(args.get(1))) {
            if (isRange(args)) {
                return field + " >= " + args.get(1) + " AND " + field + " <= " + args.get(2);
            }
            return field + " = " + args.get(1);
        } else if (isRange(args)) {
            List<String> range = args.subList(1, args.size());
            return field + " IN (\"" + Joiner.on("\", \"").join(range) + "\")";
        } else {
            return "name".equals(field) ? field + " ~ \"" + args.get(1) + "\"" : field + " = \"" + args.get(1) + "\"";
        }
    }

    /**
     * A range means more than the field and one value, i.e. three or more arguments.
     */
    private boolean isRange(List<String> args) {
        return args.size() > 2;
    }

    /**
     * Any CustomFieldEntity row whose NAME equals the argument exactly makes it a valid field.
     */
    private boolean isCustomField(String field) {
        CustomFieldEntity[] customFieldEntities = activeObjects.find(CustomFieldEntity.class, Query.select().where("NAME = ?", field));

        return customFieldEntities.length > 0;
    }

    /**
     * Only the raw first argument "estimatedTime" is checked. It then needs one or two values, and
     * each value after the field name must match the hh:mm pattern. Any other field always passes.
     */
    private boolean validEstimatedTimeValue(FunctionOperand operand) {
        if (operand.getArgs().isEmpty()) {
            return true;
        }

        if (!"estimatedTime".equals(operand.getArgs().get(0))) {
            return true;
        }

        if (operand.getArgs().size() < 2 || operand.getArgs().size() > 3) {
            // it should be in the form "estimatedTime", someTime or "estimatedTime", sometime1, sometime2
            return false;
        }

        Iterator<String> it = operand.getArgs().iterator();
        it.next();
        while (it.hasNext()) {
            String timeValue = it.next();
            if (timeValue.isEmpty() || !pattern.matcher(timeValue).matches()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Worked example: "01:30" gives 1*60*60*1000 + 30*60*1000 = 5400000; the largest value,
     * "99:59", gives 359940000, which fits in an int.
     */
    private String getTimeInMilliseconds(String time) {
        // The time format is hh:mm, validated before
        Matcher matcher = pattern.matcher(time);
        // If matches() return false is a bug
        matcher.matches();
        String hours = matcher.group(1);
        String minutes = matcher.group(2);

        return String.valueOf(Integer.valueOf(hours) * 60 * 60 * 1000 + Integer.valueOf(minutes) * 60 * 1000);
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 2; // the field and the value(s)
    }

    @Override
    @Nonnull
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}

/*
 * Builds an ANTLR lexer and parser over the text and swaps their error listeners for one that
 * throws. It builds the whole tree, then walks it with a ResultListener that fills a fresh
 * TQLParserResult. Conditions are appended as their expressions finish, so they follow the text
 * from left to right. projectKey and projectId values are also copied into the result's project
 * lists, and order-by handling goes to the transformer when one is given.
 */
package com.zaldaria.tm4j.tql.parser;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.exceptions.InvalidTqlException;
import com.zaldaria.tm4j.tql.parser.antlr.FilterLexer;
import com.zaldaria.tm4j.tql.parser.antlr.FilterParser;
import com.zaldaria.tm4j.tql.parser.antlr.FilterParserBaseListener;
import com.zaldaria.tm4j.tql.parser.condition.BoolValue;
import com.zaldaria.tm4j.tql.parser.condition.DateValue;
import com.zaldaria.tm4j.tql.parser.condition.DecimalValue;
import com.zaldaria.tm4j.tql.parser.condition.IntervalValue;
import com.zaldaria.tm4j.tql.parser.condition.LongValue;
import com.zaldaria.tm4j.tql.parser.condition.NullValue;
import com.zaldaria.tm4j.tql.parser.condition.StringValue;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLField;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.parser.condition.ValueBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Reads a TQL text into conditions, an order-by and the projects it names. The conditions can only
 * all hold together, so OR is refused. BETWEEN gives a >= and a <= condition on the same field.
 */
public class TQLParser {

    /**
     * Matches text that starts with four digits, a dash, two digits, a dash and two digits,
     * whatever follows. A quoted value of that shape becomes a DateValue, and any other quoted
     * value a StringValue.
     */
    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}.*");

    private final TQLConditionTransformer tqlConditionTransformer;

    /**
     * @param databaseAccessor not needed to read a text; the order-by the transformer builds
     *                         has its own accessor
     * @param tqlConditionTransformer builds the order-by; without one, ORDER BY is read but
     *                                not returned
     */
    public TQLParser(TQLDatabaseAccessor databaseAccessor, TQLConditionTransformer tqlConditionTransformer) {
        this.tqlConditionTransformer = tqlConditionTransformer;
    }

    /**
     * A null or blank text gives no conditions. Any text that is not valid TQL, or whose values
     * cannot be read, throws InvalidTqlException.
     */
    public TQLParserResult parse(String tql) {
        try {
            FilterLexer lexer = new FilterLexer(CharStreams.fromString(tql == null ? "" : tql));
            // The default console listener only prints errors and lets ANTLR recover, which would
            // yield a partial tree; the throwing listener stops at the first error.
            lexer.removeErrorListeners();
            lexer.addErrorListener(ThrowingErrorListener.INSTANCE);
            FilterParser parser = new FilterParser(new CommonTokenStream(lexer));
            parser.removeErrorListeners();
            parser.addErrorListener(ThrowingErrorListener.INSTANCE);

            TQLParserResult result = new TQLParserResult();
            // parser.parse() builds the full tree before the walk starts, so a syntax error throws
            // before any condition is added.
            ParseTreeWalker.DEFAULT.walk(new ResultListener(result), parser.parse());
            return result;
        } catch (InvalidTqlException e) {
            throw e;
        } catch (RuntimeException e) {
            // Other failures, such as a NumberFormatException from a non-numeric projectId, are
            // wrapped together with the text that caused them.
            throw new InvalidTqlException(String.format("Invalid TQL '%s': %s", tql, e.getMessage()), e);
        }
    }

    /**
     * An inner class so that it can reach the transformer; one instance per parse writes into that
     * parse's result only.
     */
    private class ResultListener extends FilterParserBaseListener {
        private final TQLParserResult result;

        ResultListener(TQLParserResult result) {
            this.result = result;
        }

        @Override
        public void exitBinaryExpression(FilterParser.BinaryExpressionContext ctx) {
            // Checked on exit, after both operands have added their conditions; the throw discards
            // the result, so those conditions never escape.
            if (ctx.binary().OR() != null) {
                throw new InvalidTqlException("OR is not supported, conditions can only be joined with AND");
            }
        }

        /**
         * Uppercasing lets in, In and IN all give the same operator; symbols such as >= are
         * unchanged.
         */
        @Override
        public void exitOperatorExpression(FilterParser.OperatorExpressionContext ctx) {
            // Token texts are joined without spaces, so "is not" gives "ISNOT".
            addCondition(field(ctx.column()), ctx.operator().getText().toUpperCase(), value(ctx.value()));
        }

        @Override
        public void exitInlistExpression(FilterParser.InlistExpressionContext ctx) {
            List<ValueBase> values = ctx.inlist().list().value().stream().map(TQLParser::value).collect(Collectors.toList());
            addCondition(field(ctx.column()), ctx.inlist().NOT() == null ? "IN" : "NOTIN", listValue(values));
        }

        @Override
        public void exitBetweenExpression(FilterParser.BetweenExpressionContext ctx) {
            // One field object serves both bounds; x BETWEEN 10 AND 20 adds x >= 10 and then x <=
            // 20, in that order.
            TQLField field = field(ctx.column());
            addCondition(field, ">=", value(ctx.low));
            addCondition(field, "<=", value(ctx.high));
        }

        @Override
        public void exitFieldorder(FilterParser.FieldorderContext ctx) {
            if (tqlConditionTransformer != null) {
                String order = ctx.order() == null ? "ASC" : ctx.order().getText().toUpperCase();
                // A missing direction means ascending. The column goes in as its raw text, alias
                // included, without the split that field() makes; each ordered field gets a fresh
                // order-by from the transformer.
                result.setOrderBy(tqlConditionTransformer.createTQLOrderBy()
                        .setTqlOrderByField(ctx.column().getText())
                        .setTqlOrderByOrder(order));
            }
        }

        private void addCondition(TQLField field, String operator, TQLValue value) {
            result.getConditions().add(new TQLCondition(field, new TQLOperator(operator), value));
            // The operator is not checked, so projectKey NOT IN (...) and projectKey != also list
            // their keys as named projects.
            if (!field.isCustom() && "projectKey".equals(field.getNameWithoutAlias())) {
                for (Object key : value.getList()) {
                    result.getProjectKeys().add(key.toString());
                }
            } else if (!field.isCustom() && "projectId".equals(field.getNameWithoutAlias())) {
                for (Object id : value.getList()) {
                    // Long.valueOf accepts only whole numbers, so a decimal or text id throws
                    // NumberFormatException, which parse wraps as invalid TQL.
                    result.getJiraProjectIds().add(Long.valueOf(id.toString()));
                }
            }
        }
    }

    private static TQLField field(FilterParser.ColumnContext ctx) {
        String alias = ctx.alias() == null ? null : ctx.alias().getText();
        // Custom fields arrive quoted and are unquoted here; the true flag keeps them out of
        // lookups and out of the project lists.
        if (ctx.customField() != null) {
            return new TQLField(alias, unquote(ctx.customField().getText()), true);
        }
        return new TQLField(alias, ctx.identifier().getText(), false);
    }

    private static ValueBase value(FilterParser.ValueContext ctx) {
        if (ctx instanceof FilterParser.QuotedValueContext) {
            // A quoted value becomes a date only if its content fits DATE; unquoted date literals
            // reach DateValueContext below.
            String text = unquote(ctx.getText());
            return DATE.matcher(text).matches() ? new DateValue(text) : new StringValue(text);
        } else if (ctx instanceof FilterParser.BoolValueContext) {
            return new BoolValue(ctx.getText());
        } else if (ctx instanceof FilterParser.NullValueContext) {
            return new NullValue();
        } else if (ctx instanceof FilterParser.IgnoreIvalContext) {
            // Kept as written, for example "1h 30m".
            return new IntervalValue<>(((FilterParser.IgnoreIvalContext) ctx).interval().INTERVAL().stream()
                    .map(TerminalNode::getText).collect(Collectors.joining(" ")));
        } else if (ctx instanceof FilterParser.DateValueContext) {
            return new DateValue(ctx.getText());
        } else if (ctx instanceof FilterParser.IntegerValueContext) {
            return new LongValue(ctx.getText());
        } else if (ctx instanceof FilterParser.DecimalValueContext) {
            return new DecimalValue(ctx.getText());
        }
        return new StringValue(ctx.getText());
    }

    /**
     * One value keeps its own type. Several become one list of the first value's type, with a
     * NULL among them kept as a single null.
     */
    private static ValueBase listValue(List<ValueBase> values) {
        if (values.size() == 1) {
            // A single value keeps its own type, so IN (5) carries the same value as = 5.
            return values.get(0);
        }
        List<Object> elements = new ArrayList<>();
        for (ValueBase value : values) {
            elements.add(value.getOne());
        }
        return new IntervalValue<>(elements).homogenise();
    }

    /**
     * 'it''s' and 'it\'s' both give it's; "a ""b""" gives a "b".
     */
    private static String unquote(String quoted) {
        // Expects at least two characters, with the quote at both ends, as the grammar's quoted
        // tokens supply; the first character sets the quote kind.
        char quote = quoted.charAt(0);
        String inner = quoted.substring(1, quoted.length() - 1);
        // Doubled quotes collapse first, and then a backslash is dropped before any character, so
        // a doubled backslash leaves one. A backslash before a line break is kept, since the dot
        // does not match it.
        return inner.replace("" + quote + quote, "" + quote).replaceAll("\\\\(.)", "$1");
    }

    private static class ThrowingErrorListener extends BaseErrorListener {
        static final ThrowingErrorListener INSTANCE = new ThrowingErrorListener();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                                String msg, RecognitionException e) {
            // Throws from inside the lexer or parser on the first error; ANTLR counts the line
            // from 1 and the column from 0.
            throw new InvalidTqlException(String.format("Invalid TQL at %d:%d: %s", line, charPositionInLine, msg));
        }
    }
}

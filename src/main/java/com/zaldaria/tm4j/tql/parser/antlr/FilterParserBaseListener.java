package com.zaldaria.tm4j.tql.parser.antlr;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link FilterParserListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class FilterParserBaseListener implements FilterParserListener {
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterParse(FilterParser.ParseContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitParse(FilterParser.ParseContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterBinaryExpression(FilterParser.BinaryExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitBinaryExpression(FilterParser.BinaryExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterBetweenExpression(FilterParser.BetweenExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitBetweenExpression(FilterParser.BetweenExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterOperatorExpression(FilterParser.OperatorExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitOperatorExpression(FilterParser.OperatorExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterParenExpression(FilterParser.ParenExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitParenExpression(FilterParser.ParenExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterInlistExpression(FilterParser.InlistExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitInlistExpression(FilterParser.InlistExpressionContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterAlias(FilterParser.AliasContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitAlias(FilterParser.AliasContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterCustomField(FilterParser.CustomFieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitCustomField(FilterParser.CustomFieldContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterColumn(FilterParser.ColumnContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitColumn(FilterParser.ColumnContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterIdentifier(FilterParser.IdentifierContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitIdentifier(FilterParser.IdentifierContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterBinary(FilterParser.BinaryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitBinary(FilterParser.BinaryContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterQuotedValue(FilterParser.QuotedValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitQuotedValue(FilterParser.QuotedValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterBoolValue(FilterParser.BoolValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitBoolValue(FilterParser.BoolValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterNullValue(FilterParser.NullValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitNullValue(FilterParser.NullValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterIgnoreIval(FilterParser.IgnoreIvalContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitIgnoreIval(FilterParser.IgnoreIvalContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterDateValue(FilterParser.DateValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitDateValue(FilterParser.DateValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterIntegerValue(FilterParser.IntegerValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitIntegerValue(FilterParser.IntegerValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterDecimalValue(FilterParser.DecimalValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitDecimalValue(FilterParser.DecimalValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterStringValue(FilterParser.StringValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitStringValue(FilterParser.StringValueContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterInlist(FilterParser.InlistContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitInlist(FilterParser.InlistContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterList(FilterParser.ListContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitList(FilterParser.ListContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterInterval(FilterParser.IntervalContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitInterval(FilterParser.IntervalContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterOperator(FilterParser.OperatorContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitOperator(FilterParser.OperatorContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterOrder(FilterParser.OrderContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitOrder(FilterParser.OrderContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterFieldorder(FilterParser.FieldorderContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitFieldorder(FilterParser.FieldorderContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void enterOrderby(FilterParser.OrderbyContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation does nothing.
	 */
	@Override public void exitOrderby(FilterParser.OrderbyContext ctx) { }

	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	/**
	 * {@inheritDoc}
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void visitErrorNode(ErrorNode node) { }
}

package com.zaldaria.tm4j.tql.parser.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link FilterParser}.
 */
public interface FilterParserListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link FilterParser#parse}.
	 * @param ctx the parse tree
	 */
	void enterParse(FilterParser.ParseContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#parse}.
	 * @param ctx the parse tree
	 */
	void exitParse(FilterParser.ParseContext ctx);
	/**
	 * Enter a parse tree produced by the {@code binaryExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterBinaryExpression(FilterParser.BinaryExpressionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code binaryExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitBinaryExpression(FilterParser.BinaryExpressionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code betweenExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterBetweenExpression(FilterParser.BetweenExpressionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code betweenExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitBetweenExpression(FilterParser.BetweenExpressionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code operatorExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterOperatorExpression(FilterParser.OperatorExpressionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code operatorExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitOperatorExpression(FilterParser.OperatorExpressionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code parenExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterParenExpression(FilterParser.ParenExpressionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code parenExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitParenExpression(FilterParser.ParenExpressionContext ctx);
	/**
	 * Enter a parse tree produced by the {@code inlistExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterInlistExpression(FilterParser.InlistExpressionContext ctx);
	/**
	 * Exit a parse tree produced by the {@code inlistExpression}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitInlistExpression(FilterParser.InlistExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#alias}.
	 * @param ctx the parse tree
	 */
	void enterAlias(FilterParser.AliasContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#alias}.
	 * @param ctx the parse tree
	 */
	void exitAlias(FilterParser.AliasContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#customField}.
	 * @param ctx the parse tree
	 */
	void enterCustomField(FilterParser.CustomFieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#customField}.
	 * @param ctx the parse tree
	 */
	void exitCustomField(FilterParser.CustomFieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#column}.
	 * @param ctx the parse tree
	 */
	void enterColumn(FilterParser.ColumnContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#column}.
	 * @param ctx the parse tree
	 */
	void exitColumn(FilterParser.ColumnContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#identifier}.
	 * @param ctx the parse tree
	 */
	void enterIdentifier(FilterParser.IdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#identifier}.
	 * @param ctx the parse tree
	 */
	void exitIdentifier(FilterParser.IdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#binary}.
	 * @param ctx the parse tree
	 */
	void enterBinary(FilterParser.BinaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#binary}.
	 * @param ctx the parse tree
	 */
	void exitBinary(FilterParser.BinaryContext ctx);
	/**
	 * Enter a parse tree produced by the {@code quotedValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterQuotedValue(FilterParser.QuotedValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code quotedValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitQuotedValue(FilterParser.QuotedValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code boolValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterBoolValue(FilterParser.BoolValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code boolValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitBoolValue(FilterParser.BoolValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code nullValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterNullValue(FilterParser.NullValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code nullValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitNullValue(FilterParser.NullValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code ignoreIval}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterIgnoreIval(FilterParser.IgnoreIvalContext ctx);
	/**
	 * Exit a parse tree produced by the {@code ignoreIval}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitIgnoreIval(FilterParser.IgnoreIvalContext ctx);
	/**
	 * Enter a parse tree produced by the {@code dateValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterDateValue(FilterParser.DateValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code dateValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitDateValue(FilterParser.DateValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code integerValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterIntegerValue(FilterParser.IntegerValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code integerValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitIntegerValue(FilterParser.IntegerValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code decimalValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterDecimalValue(FilterParser.DecimalValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code decimalValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitDecimalValue(FilterParser.DecimalValueContext ctx);
	/**
	 * Enter a parse tree produced by the {@code stringValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void enterStringValue(FilterParser.StringValueContext ctx);
	/**
	 * Exit a parse tree produced by the {@code stringValue}
	 * labeled alternative.
	 * @param ctx the parse tree
	 */
	void exitStringValue(FilterParser.StringValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#inlist}.
	 * @param ctx the parse tree
	 */
	void enterInlist(FilterParser.InlistContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#inlist}.
	 * @param ctx the parse tree
	 */
	void exitInlist(FilterParser.InlistContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#list}.
	 * @param ctx the parse tree
	 */
	void enterList(FilterParser.ListContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#list}.
	 * @param ctx the parse tree
	 */
	void exitList(FilterParser.ListContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#interval}.
	 * @param ctx the parse tree
	 */
	void enterInterval(FilterParser.IntervalContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#interval}.
	 * @param ctx the parse tree
	 */
	void exitInterval(FilterParser.IntervalContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#operator}.
	 * @param ctx the parse tree
	 */
	void enterOperator(FilterParser.OperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#operator}.
	 * @param ctx the parse tree
	 */
	void exitOperator(FilterParser.OperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#order}.
	 * @param ctx the parse tree
	 */
	void enterOrder(FilterParser.OrderContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#order}.
	 * @param ctx the parse tree
	 */
	void exitOrder(FilterParser.OrderContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#fieldorder}.
	 * @param ctx the parse tree
	 */
	void enterFieldorder(FilterParser.FieldorderContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#fieldorder}.
	 * @param ctx the parse tree
	 */
	void exitFieldorder(FilterParser.FieldorderContext ctx);
	/**
	 * Enter a parse tree produced by {@link FilterParser#orderby}.
	 * @param ctx the parse tree
	 */
	void enterOrderby(FilterParser.OrderbyContext ctx);
	/**
	 * Exit a parse tree produced by {@link FilterParser#orderby}.
	 * @param ctx the parse tree
	 */
	void exitOrderby(FilterParser.OrderbyContext ctx);
}

/*
 * Converts stored HTML rich text to plain text for export, using the Jericho HTML parser's
 * renderer.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;

import net.htmlparser.jericho.Source;

public class RichTextFieldFormatter implements FieldFormatter {

    public static final String WORD_JOINER_CHAR = "\u2060";
    public static final String EMPTY_STRING = "";
    private Expression expression;

    public RichTextFieldFormatter(Expression expression){
        this.expression = expression;
    }

    @Override
    public String format(Tuple tuple) {
        Object value = tuple.get(expression);
        if(value != null){
            // Word joiner characters are removed before parsing so they do not reach the exported
            // text, and rendered lines are separated with "\n" on every platform.
            Source source = new Source(value.toString().replace(WORD_JOINER_CHAR, EMPTY_STRING));
            return source.getRenderer().setNewLine("\n").toString();
        }
        return null;
    }
}

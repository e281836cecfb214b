// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.FunctionOperand;

/** One value a function yields for a query: a number (e.g. an issue id) or a string (e.g. an issue key). */
public final class QueryLiteral {

    private final FunctionOperand sourceOperand;
    private final Long longValue;
    private final String stringValue;

    public QueryLiteral(FunctionOperand sourceOperand, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.longValue = longValue;
        this.stringValue = null;
    }

    public QueryLiteral(FunctionOperand sourceOperand, String stringValue) {
        this.sourceOperand = sourceOperand;
        this.longValue = null;
        this.stringValue = stringValue;
    }

    public FunctionOperand getSourceOperand() {
        return sourceOperand;
    }

    /** Null for a string literal. */
    public Long getLongValue() {
        return longValue;
    }

    /** Null for a number literal. */
    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String toString() {
        return longValue != null ? longValue.toString() : stringValue;
    }
}

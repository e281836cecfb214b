// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.query.clause;

/** One condition of a query: a field, an operator and an operand, e.g. {@code issue in fn(a)}. */
public interface TerminalClause {

    /** The field name, e.g. "issue". */
    String getName();
}

// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.query.operand;

import java.util.List;

/** A function call in a query, e.g. {@code coveredBy("T-1", "T-2")}: its name and its arguments as written. */
public class FunctionOperand {

    private final String name;
    private final List<String> args;

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = List.copyOf(args);
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return name + "(" + String.join(", ", args) + ")";
    }
}

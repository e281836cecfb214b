/*
 * Carries the parser's output to its caller. The parser appends to the three lists through their
 * getters and sets the ORDER BY through the package-private setter, and callers read the same
 * objects back.
 */
package com.zaldaria.tm4j.tql.parser;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.orderBy.TQLOrderBy;

import java.util.ArrayList;
import java.util.List;

/**
 * What TQLParser reads from a TQL text: its conditions in order (all of them must hold), the
 * ORDER BY if there is one, and the project keys and Jira project ids the conditions name.
 */
public class TQLParserResult {
    /**
     * The lists are final and created here, so they are never null, and the getters hand out these
     * same instances rather than copies.
     */
    private final List<TQLCondition> conditions = new ArrayList<>();
    private final List<String> projectKeys = new ArrayList<>();
    private final List<Long> jiraProjectIds = new ArrayList<>();
    private TQLOrderBy orderBy;

    public List<TQLCondition> getConditions() {
        return conditions;
    }

    /**
     * Null when the text has no ORDER BY, or when the parser had no transformer to build one.
     */
    public TQLOrderBy getOrderBy() {
        return orderBy;
    }

    /**
     * Package-private, so only code in the parser package can set the ORDER BY.
     */
    void setOrderBy(TQLOrderBy orderBy) {
        this.orderBy = orderBy;
    }

    public List<String> getProjectKeys() {
        return projectKeys;
    }

    public List<Long> getJiraProjectIds() {
        return jiraProjectIds;
    }
}

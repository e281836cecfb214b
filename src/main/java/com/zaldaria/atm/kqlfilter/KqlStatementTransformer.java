/*
 * Pairs a name with a function that rewrites one statement. KqlQuery applies it to each statement
 * whose name rule selects it.
 */
package com.zaldaria.atm.kqlfilter;

import java.util.function.Function;

/**
 * Rewrites the statements of one field before the query is built. The name is the field's name in
 * upper underscore form ("projectKey" is PROJECT_KEY), or CUSTOM_FIELD for custom field statements.
 */
public class KqlStatementTransformer {

    private final String name;
    private final Function<KqlStatement, KqlStatement> transformation;

    public KqlStatementTransformer(String name, Function<KqlStatement, KqlStatement> transformation) {
        this.name = name;
        this.transformation = transformation;
    }

    public String getName() {
        return name;
    }

    /**
     * The returned statement replaces the given one. A QueryValueNotFoundException from the
     * function passes through, and KqlQuery.parse gathers it.
     */
    public KqlStatement transform(KqlStatement statement) throws QueryValueNotFoundException {
        return transformation.apply(statement);
    }
}

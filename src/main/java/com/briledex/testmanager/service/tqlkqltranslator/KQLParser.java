/*
 * Splits a query at its AND joins and builds a KQLCondition from each trimmed piece. When a
 * transformer was supplied, each condition is passed through it, and query order is kept.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class KQLParser {

    private KQLConditionTransformer kqlConditionTransformer;

    public KQLParser() {
    }

    public KQLParser(KQLConditionTransformer kqlConditionTransformer) {
        this.kqlConditionTransformer = kqlConditionTransformer;
    }

    public List<KQLCondition> parse(String kql) {
        // A null or empty query gives an empty list.
        if (StringUtils.isEmpty(kql))
            return new ArrayList<>();
        // AND splits only when the whitespace before it follows a quote, ")", a digit, true or
        // false, that is the end of a value. "projectId = 10 AND statusId IN (1)" gives two
        // pieces, and trim removes the space after AND.
        String[] kqlConditions = kql.split("((?<=[\"\\)\\d])\\s+AND|(?<=true)\\s+AND|(?<=false)\\s+AND)");

        return Arrays.stream(kqlConditions).map((c) -> new KQLCondition(c.trim()))
                .map((c) -> {
                    // The no-argument constructor leaves this null, so conditions pass through as
                    // parsed.
                    if (kqlConditionTransformer != null) {
                        return kqlConditionTransformer.transform(c);
                    } else {
                        return c;
                    }
                })
                .collect(Collectors.toList());
    }
}

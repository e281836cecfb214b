/*
 * Exposes the TQL library's query runner as a Spring component by passing the injected table
 * classes, database accessor and condition transformer to the base class.
 */
package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.parser.TQLConditionTransformer;
import com.zaldaria.tm4j.tql.qclasses.TQLClasses;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TQLQueryRunnerImpl extends TQLQueryRunner {
    /**
     * TQLQueryRunnerFactory also calls this constructor directly, passing a connection-bound
     * accessor.
     */
    @Autowired
    public TQLQueryRunnerImpl(TQLClasses tqlClasses, TQLDatabaseAccessor tqlDatabaseAccessor, TQLConditionTransformer tqlConditionTransformer) {
        super(tqlClasses, tqlDatabaseAccessor, tqlConditionTransformer);
    }
}

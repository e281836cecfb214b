/*
 * Contract for rewriting one parsed condition into another, applied by KQLParser.
 */
package com.briledex.testmanager.service.tqlkqltranslator;

public interface KQLConditionTransformer {

    KQLCondition transform(KQLCondition condition);
}

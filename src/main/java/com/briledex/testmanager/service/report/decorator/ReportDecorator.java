/*
 * Contract: init preloads a batch of ids, and decorate and decorateKey then map each id to text.
 */
package com.briledex.testmanager.service.report.decorator;

import java.util.Collection;

public interface ReportDecorator<T> {

    ReportDecorator init(Collection<T> ids);

    String decorate(T id);

    String decorateKey(T id);
}

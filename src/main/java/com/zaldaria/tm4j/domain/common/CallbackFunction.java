/*
 * A no-argument, no-result action that can be passed as a lambda.
 */
package com.zaldaria.tm4j.domain.common;

@FunctionalInterface
public interface CallbackFunction {
    void run();
}

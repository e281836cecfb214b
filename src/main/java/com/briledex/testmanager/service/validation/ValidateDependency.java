/*
 * Field-level marker retained at runtime with a single isList flag, which is false when the
 * element is omitted.
 */
package com.briledex.testmanager.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValidateDependency {
    boolean isList() default false;
}

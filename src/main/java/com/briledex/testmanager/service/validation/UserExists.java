/*
 * Field-level marker retained at runtime with no elements, so only its presence on a field carries
 * meaning.
 */
package com.briledex.testmanager.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UserExists {
}

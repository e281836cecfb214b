/*
 * Marker annotation with no attributes, kept at runtime so reflection can find the fields it tags.
 */
package com.briledex.testmanager.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameters {
}

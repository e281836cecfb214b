/*
 * Marks a DTO field whose String value DTOValidator requires to be a constant name of an enum.
 */
package com.briledex.testmanager.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value must be the name of one of the constants of type, case included.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumValueExists {
    /**
     * The enum whose constant names make up the allowed values.
     */
    Class<? extends Enum<?>> type();
}

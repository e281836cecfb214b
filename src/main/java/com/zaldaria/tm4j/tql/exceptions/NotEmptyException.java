/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package com.zaldaria.tm4j.tql.exceptions;

public class NotEmptyException extends RuntimeException {
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Length of a string column; without it a string column holds 255 characters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface StringLength {
    /** No length limit: the column becomes a CLOB. */
    int UNLIMITED = -1;

    int value();
}

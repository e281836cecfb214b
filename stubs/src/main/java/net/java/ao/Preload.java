// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Columns read with every row a query returns; the others load on first access.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Preload {
    /** Property or column names; none means every column. */
    String[] value() default {};
}

// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An array getter listing the rows of another entity whose reverse getter points at this entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {
    /** The getter on the other entity that points back at this one. */
    String reverse();

    /** Extra SQL condition on the other table, added to the match on the reverse column. */
    String where() default "";
}

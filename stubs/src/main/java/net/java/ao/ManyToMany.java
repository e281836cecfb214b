// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An array getter listing the entities reached through rows of a join entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ManyToMany {
    /** The join entity. */
    Class<? extends RawEntity<?>> value();

    /** The getter on the join entity that points at this entity. */
    String reverse();

    /** The getter on the join entity that points at the listed entities. */
    String through();
}

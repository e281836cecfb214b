// Stand-in for the host's library (Active Objects): written from the plug-in's use of it.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One index of {@link Indexes}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
    String name();

    /** The getters whose columns make up the index. */
    String[] methodNames();
}

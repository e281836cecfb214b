// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a type as part of a public API; it carries no behaviour. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi {
}

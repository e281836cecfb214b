// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import com.atlassian.jira.user.ApplicationUser;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

/**
 * The request the current thread serves and its user. The host sets both when a request comes in
 * ({@link #begin}) and clears them when it is answered ({@link #end}); everything that asks for
 * "the current user" reads them.
 */
public final class CurrentRequest {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<ApplicationUser> USER = new ThreadLocal<>();

    private CurrentRequest() {
    }

    /** The user is null for an anonymous request. */
    public static void begin(HttpServletRequest request, ApplicationUser user) {
        REQUEST.set(request);
        USER.set(user);
    }

    public static void end() {
        REQUEST.remove();
        USER.remove();
    }

    /** Runs work outside a request as the given user (e.g. start-up tasks), restoring the previous state after. */
    public static <T> T runAs(ApplicationUser user, Supplier<T> work) {
        HttpServletRequest previousRequest = REQUEST.get();
        ApplicationUser previousUser = USER.get();
        begin(previousRequest, user);
        try {
            return work.get();
        } finally {
            begin(previousRequest, previousUser);
            if (previousRequest == null && previousUser == null) {
                end();
            }
        }
    }

    /** The request, or null outside one. */
    public static HttpServletRequest request() {
        return REQUEST.get();
    }

    /** The user, or null when anonymous. */
    public static ApplicationUser user() {
        return USER.get();
    }
}

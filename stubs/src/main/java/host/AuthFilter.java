/*
 * Stand-in host (not part of the plug-in): HTTP basic authentication against the users of the
 * host's data file. It sets the user of the request for JiraAuthenticationContext, SAL's
 * UserManager and ExecutingHttpRequest. Wrong credentials are refused, and so is a REST request
 * without any: the host's REST framework lets in only the resources marked for anonymous access,
 * and the plug-in marks none.
 */
package host;

import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter implements Filter {

    private final HostData data;

    public AuthFilter(HostData data) {
        this.data = data;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        ApplicationUser user = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            user = colon < 0 ? null : data.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
        }
        if (user == null && (header != null || request.getRequestURI().startsWith("/rest/"))) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        CurrentRequest.begin(request, user);
        try {
            chain.doFilter(servletRequest, servletResponse);
        } finally {
            CurrentRequest.end();
        }
    }

    @Override
    public void destroy() {
    }
}

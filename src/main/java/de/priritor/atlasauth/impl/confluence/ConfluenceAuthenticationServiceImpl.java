/*
 * Confluence variant of the shared authentication service. It hands its collaborators to the base
 * class and decides which requests count as logouts.
 */
package de.priritor.atlasauth.impl.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;
import de.priritor.atlasauth.impl.AuthenticationServiceImpl;
import de.priritor.atlasauth.impl.AuthenticatorHook;
import de.priritor.atlasauth.impl.PrincipalProvider;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent(value="authenticationService")
public class ConfluenceAuthenticationServiceImpl extends AuthenticationServiceImpl {

    @Autowired
    public ConfluenceAuthenticationServiceImpl(AuthenticatorHook authenticatorHook, ApplicationSpecificDataProvider applicationSpecificDataProvider, PrincipalProvider principalProvider, ApplicationProperties applicationProperties) {
        // All four collaborators are passed through unchanged, so the base class owns them.
        super(authenticatorHook, applicationSpecificDataProvider, principalProvider, applicationProperties);
    }

    // A logout is either the Confluence logout action or any request carrying logout=true
    @Override
    public boolean isLogoutUrl(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        // The servlet path must match exactly, and the parameter comparison is case-sensitive. For
        // example, "/logout.action" and "/index.action?logout=true" both match, while
        // "?logout=TRUE" does not.
        return
                servletPath.equals("/logout.action")
                        || (request.getParameter("logout") != null && request.getParameter("logout").equals("true"));
    }

    @Override
    public boolean isSdLogoutUrl(HttpServletRequest request) {
        // isSdLogoutUrl never matches in this implementation, so only the checks above can mark a
        // logout.
        return false;
    }
}

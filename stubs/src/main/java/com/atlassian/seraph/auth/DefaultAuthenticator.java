/* Stand-in for the host program (Seraph, in Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.seraph.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the logged-in principal in the HTTP session.
 */
public class DefaultAuthenticator implements Authenticator {
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    private static final Logger logger = LoggerFactory.getLogger(DefaultAuthenticator.class);

    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
                                                       Principal principal) {
        HttpSession session = request.getSession();
        session.setAttribute(LOGGED_IN_KEY, principal);
        session.setAttribute(LOGGED_OUT_KEY, null);
        logger.info("Session {} now holds user {}", session.getId(), principal.getName());
        // This stub always returns true, while Seraph first asks its role mapper whether the user
        // may log in and returns false when not.
        return true;
    }

    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(LOGGED_IN_KEY);
            session.setAttribute(LOGGED_OUT_KEY, Boolean.TRUE);
        }
        logger.info("Logged out: {}", session == null ? "the session is dropped" : "session " + session.getId() + " holds no user");
        return true;
    }
}

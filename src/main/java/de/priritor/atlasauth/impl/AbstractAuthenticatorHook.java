/*
 * Provides the logout and session handling shared by authenticator hooks, built on the Seraph
 * DefaultAuthenticator that each subclass returns from getAuthenticator. Authorisation requests
 * are handed straight to the subclass's doAuthoriseUserAndEstablishSession with the request,
 * response, principal and service desk flag. Logout first invalidates any existing HTTP session
 * and then asks the authenticator to log out.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains some functionality that all AuthenticatorHooks need.
 *
 */
public abstract class AbstractAuthenticatorHook implements AuthenticatorHook {
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractAuthenticatorHook.class);

    /**
     * Gets the {@link DefaultAuthenticator} for the application on which Atlas-Auth is running.
     *
     * @return the authenticator
     */
    protected abstract DefaultAuthenticator getAuthenticator();

    @Override
    public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, Principal principal, boolean setRememberMe, boolean sdCustomerLogin) {
        return doAuthoriseUserAndEstablishSession(httpServletRequest, httpServletResponse,
                principal, sdCustomerLogin);
    }

    @Override
    public boolean logout(HttpServletRequest req, HttpServletResponse resp)
            throws AuthenticatorHookException {
        logger.debug("Calling Authenticator.logout()");

        // invalidate the session directly first
        final HttpSession currentSession = req.getSession(false);

        // getSession(false) returns null when there is no session, so no session is created just
        // to be invalidated; invalidating first means the session is gone even if the
        // authenticator call below fails.
        if (currentSession != null) {
            currentSession.invalidate();
        }

        try {
            boolean logoutSuccessful = getAuthenticator().logout(req, resp);
            logger.debug("Logout was {}", logoutSuccessful);
            return logoutSuccessful;
        } catch (final AuthenticatorException e) {
            logger.error("Something went wrong during logout", e);
            return false;
        }

    }

    /**
     * Does the actual authorisation and session setup; its return value is passed through
     * unchanged as the result of authoriseUserAndEstablishSession.
     */
    public abstract boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, Principal principal, boolean sdCustomerLogin);
}

package de.priritor.atlasauth.impl;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The implementation of the AuthenticatorHook needs to supply both a login and a logout implementation.
 */
public interface AuthenticatorHook {

    /**
     * Authorize a user for a session and establish the session
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param principal the Principal to establish the session with
     * @param setRememberMe whether the session is to be remembered
     * @param sdCustomerLogin whether this is a service desk customer login
     * @return true if the session was established
     */
    boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal,
                                             boolean setRememberMe, boolean sdCustomerLogin) throws AuthenticatorHookException;

    /**
     * Log out the current user of the request
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @return true if the logout was successful
     */
    boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorHookException;
}

/*
 * Authenticates a user by resolving a principal through the PrincipalProvider and then opening a
 * session for it through the AuthenticatorHook, unless the current session already belongs to that
 * name. Each path ends in an AuthenticationResult with its own outcome. Login-page and
 * destination-parameter data come from the ApplicationSpecificDataProvider. Redirect URLs combine
 * the canonical and relative base URLs from ApplicationProperties with RedirectChecker. The
 * already-logged-in check relies on getLoggedInUsername reading the user from the HTTP session.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("authenticationService")
public abstract class AuthenticationServiceImpl implements AuthenticationService {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationServiceImpl.class);

    private final AuthenticatorHook authenticatorHook;
    private final ApplicationSpecificDataProvider applicationSpecificDataProvider;
    private final PrincipalProvider principalProvider;

    private final ApplicationProperties applicationProperties;

    /**
     * Collaborators are injected once and never reassigned: the provider resolves users, the hook
     * creates sessions and logs out, and the data provider supplies login-page settings.
     */
    @Autowired
    protected AuthenticationServiceImpl(AuthenticatorHook authenticatorHook,
                                        ApplicationSpecificDataProvider applicationSpecificDataProvider,
                                        PrincipalProvider principalProvider, ApplicationProperties applicationProperties) {
        this.authenticatorHook = authenticatorHook;
        this.applicationSpecificDataProvider = applicationSpecificDataProvider;
        this.principalProvider = principalProvider;
        this.applicationProperties = applicationProperties;
    }

    @Override
    @Nonnull
    public AuthenticationResult injectAuthentication(AuthenticationInformation authenticationInformation,
                                                     AuthenticationConfiguration authenticationConfiguration,
                                                     HttpServletRequest request, HttpServletResponse response) {
        // Every return below carries the incoming authentication information, so a result can be
        // matched to the attempt it describes.
        PrincipalAndModified principalAndModified;
        try {
            principalAndModified = principalProvider.providePrincipal(
                    authenticationInformation, authenticationConfiguration);
        } catch (UserAuthException e) {
            logger.warn("Loading principal failed", e);
            return AuthenticationResult.builder().authenticationInformation(authenticationInformation)
                    .outcome(AuthenticationResult.Outcome.ERROR).message("Loading user failed: " + e.getMessage()).build();
        }

        String userid = null;
        // A null principal means the provider found no user; the else branch reports this as
        // FAILED with "User was not found" rather than as ERROR.
        if (principalAndModified.getPrincipal() != null) {
            userid = principalAndModified.getPrincipal().getName();
            // If the session already holds a user with this exact name, no new session is created.
            // The result message names the requested username, while userid holds the name of the
            // resolved principal.
            if (isThisUserAlreadyLoggedIn(request, principalAndModified.getPrincipal())) {
                return AuthenticationResult.builder().authenticationInformation(authenticationInformation)
                        .outcome(AuthenticationResult.Outcome.ALREADY_AUTHORIZED).userid(userid)
                        .message("User " + authenticationInformation.getUsername() + " is already authorized").build();
            } else {
                try {
                    // The session is created for the directory principal's name, which userid holds.
                    // The last two flags are setRememberMe (false) and sdCustomerLogin, which is true
                    // for a service desk login.
                    boolean success = authenticatorHook.authoriseUserAndEstablishSession(request, response,
                            new PrincipalForLogin(userid), false,
                            authenticationInformation.isServicedeskLogin());
                    // The hook's boolean alone decides between SUCCESS and FAILED, and neither of
                    // these results carries a message.
                    if (success) {
                        logger.debug("Authentication successful");
                        return AuthenticationResult.builder().authenticationInformation(authenticationInformation)
                                .userid(userid).outcome(AuthenticationResult.Outcome.SUCCESS).build();
                    } else {
                        logger.debug("Authentication failed");
                        return AuthenticationResult.builder().authenticationInformation(authenticationInformation)
                                .userid(userid).outcome(AuthenticationResult.Outcome.FAILED).build();
                    }
                } catch (Exception e) {
                    // Any exception from the hook, including the unchecked
                    // AuthenticatorHookException, becomes ERROR with the class name and message,
                    // e.g. "java.lang.IllegalStateException: no session".
                    logger.warn("Exception during authentication: ", e);
                    return AuthenticationResult.builder().authenticationInformation(authenticationInformation)
                            .userid(userid).outcome(AuthenticationResult.Outcome.ERROR)
                            .message(e.getClass().getCanonicalName() + ": " + e.getMessage()).build();
                }
            }
        } else {
            return AuthenticationResult.builder().authenticationInformation(authenticationInformation)
                    .outcome(AuthenticationResult.Outcome.FAILED).message("User was not found").build();
        }
    }


    /**
     * Returns the URL of this application's login page
     */
    @Override
    public String getLoginPageUrl() {
        return applicationSpecificDataProvider.getLoginPageUrl();
    }

    /**
     * Check if this is the request to the login URL
     */
    @Override
    public boolean isLoginUrl(HttpServletRequest request) {
        // getRequestURI excludes the query string, so the path must exactly equal the configured
        // login URL. A request to that page with logout=true (in any letter case) is not treated
        // as the login URL, and a missing parameter parses as false.
        String requestUri = request.getRequestURI();
        boolean isUrl = requestUri.equals(getLoginPageUrl());
        boolean isLogout = Boolean.parseBoolean(request.getParameter("logout"));
        return isUrl && !isLogout;
    }

    @Override
    public String getDestinationUrlParameterName() {
        return applicationSpecificDataProvider.getDestinationUrlParameterName();
    }

    @Override
    public String getLoggedInUsername(HttpServletRequest req) {
        // Passing false avoids creating a session just to look for a user; with no session, nobody
        // counts as logged in.
        HttpSession session = req.getSession(false);
        if (session == null) {
            logger.debug("No session");
            return null;
        }
        // Only a Principal stored under this attribute name yields a username. A value of any
        // other type is logged as a warning and treated as no user.
        Object userObject = session.getAttribute("seraph_defaultauthenticator_user");
        if (userObject == null) {
            logger.debug("No attribute value for seraph_defaultauthenticator_user in session");
            return null;
        }
        if (userObject instanceof Principal) {
            String name = ((Principal) userObject).getName();
            logger.debug("Username is {}", name);
            return name;
        }
        logger.warn("Object {} in session is a {} but no Principal", userObject,
                userObject.getClass().getCanonicalName());
        return null;
    }

    /**
     * Uses case-sensitive String.equals, so "Alice" and "alice" count as different users, and a
     * null session user never matches.
     */
    private boolean isThisUserAlreadyLoggedIn(HttpServletRequest request, Principal principal) {
        if (principal == null) {
            logger.debug("Principal is null");
            return false;
        } else {
            String username = principal.getName();
            if (username == null) {
                logger.debug("Username is null");
                return false;
            } else {
                String loggedinusername = getLoggedInUsername(request);
                boolean result = username.equals(loggedinusername);
                logger.debug("{} {} Already logged in {}", username, loggedinusername, result);
                return result;
            }
        }
    }

    @Override
    public boolean logout(HttpServletRequest req, HttpServletResponse resp) {
        return authenticatorHook.logout(req, resp);
    }

    @Nonnull
    @Override
    public String getRedirectURL(boolean isSkipBaseUrlCheck, @Nullable String redirectTarget,
                                 @Nonnull String defaultRelativeRedirectUrl) {
        // The canonical base URL always ends with a slash, while the relative base URL is passed
        // on as the application returns it.
        String baseUrlForRequest = getCanonicalBaseUrlWithSlash();
        String relativeBaseUrl = getRelativeBaseUrl();
        // Only a non-null target is adjusted; a null target goes to RedirectChecker unchanged,
        // together with the default relative URL.
        if (redirectTarget != null) {
            redirectTarget = RedirectChecker.adjustOsDestinationIfNecessary(redirectTarget);
        }
        return RedirectChecker.getRedirectURL(isSkipBaseUrlCheck, baseUrlForRequest, relativeBaseUrl, redirectTarget,
                defaultRelativeRedirectUrl);
    }

    private String getCanonicalBaseUrlWithSlash() {
        final String url = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        logger.trace("returning canonical base URL {}", url);
        // Appends a slash only when it is missing: a base URL ending in /jira becomes /jira/, and
        // one ending in /jira/ stays as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    public String getRelativeBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    }
}

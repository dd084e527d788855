package de.priritor.atlasauth.api;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the central service where users can log in.
 *
 */
public interface AuthenticationService {

	/**
	 * Attempts to authenticate the user of the given authentication information.
	 * If the user was authenticated, sets up the session.
	 *<br />
	 * For more details on the results, see {@link AuthenticationResult}
	 * 
	 * @param authenticationInformation Information about the user for which the authentication attempt is done
	 * @param authenticationConfiguration The configuration to use for authentication
	 * @param req The HTTP request
	 * @param resp The HTTP response
	 * @return The outcome of the authentication action
	 */
	@Nonnull
	AuthenticationResult injectAuthentication(AuthenticationInformation authenticationInformation,
			AuthenticationConfiguration authenticationConfiguration, HttpServletRequest req, HttpServletResponse resp);

	/**
	 * Gets the URL for the login page. Either this is one of the built-in Jira or Confluence login pages or an external
	 * login page, e.g. at AD FS.
	 * @return a URL
	 */
	String getLoginPageUrl();

	/**
	 * Whether the requested URL for this HTTP request is related to any login processes
	 * @param httpServletRequest the HTTP request to process
	 * @return true if this URL relates to a login process, false otherwise
	 */
	boolean isLoginUrl(HttpServletRequest httpServletRequest);

	/**
	 * The name of the URL parameter that should be used as the destination URL
	 * @return The default destination URL parameter name.
	 */
	String getDestinationUrlParameterName();

	/**
	 * Gets the username for the logged-in user if this request contains valid session information.
	 * @param httpServletRequest the HTTP request to process
	 * @return the username of a logged-in user, or null if the user is not logged in
	 */
	String getLoggedInUsername(HttpServletRequest httpServletRequest);

	/**
	 * Gets a value indicating whether the requested URL for this HTTP request is a Jira or Confluence logout.
	 * @param httpServletRequest the HTTP request to process
	 * @return true if this URL relates to a Jira or Confluence logout process, false otherwise
	 */
	boolean isLogoutUrl(HttpServletRequest httpServletRequest);

	/**
	 * Gets a value indicating whether the requested URL for this HTTP request is a Servicedesk logout.
	 * @param httpServletRequest the HTTP request to process
	 * @return true if this URL relates to a Servicedesk logout process, false otherwise
	 */
	boolean isSdLogoutUrl(HttpServletRequest httpServletRequest);

	/**
	 * Logs out the user of the given HTTP request.
	 *
	 * @param req the HTTP request
	 * @param resp the HTTP response
	 * @return the result of the logout
	 */
	boolean logout(HttpServletRequest req, HttpServletResponse resp);

	/**
	 * Gets the redirect URL for redirecting the user to a login page
	 * @param externalLoginPage whether the URL is to a login page hosted on an external system, e.g. an ADFS system
	 * @param loginPageUrl The base URL of the login page
	 * @param destinationUrl The destination URL for the redirect URL
	 * @return The redirect URL for redirecting the user to a login page
	 */
	@Nonnull
	String getRedirectURL(boolean externalLoginPage, @Nonnull String loginPageUrl, @Nonnull String destinationUrl);

}

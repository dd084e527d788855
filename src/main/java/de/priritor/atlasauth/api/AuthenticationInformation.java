package de.priritor.atlasauth.api;

import de.priritor.atlasauth.impl.AuthenticationInformationBuilder;

/**
 * Additional information about the user that just authenticated
 *
 */
public interface AuthenticationInformation {
	
	/**
	 * Creates a new AuthenticationInformationBuilder
	 * @return a new AuthenticationInformationBuilder
	 */
	static AuthenticationInformationBuilder builder() { return new AuthenticationInformationBuilder(); }

	/**
	 * The username that the authentication attempt was requested for
	 * @return the username
	 */
	String getUsername();

	/**
	 * Whether this is a servicedesk login
	 * @return true if this is a servicedesk login
	 */
	boolean isServicedeskLogin();
	
}

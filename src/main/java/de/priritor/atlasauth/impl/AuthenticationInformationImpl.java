package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationInformation;

import javax.annotation.Nonnull;

/**
 * Implementation of the AuthenticationInformation interface
 *
 */
public class AuthenticationInformationImpl implements AuthenticationInformation {
	
	private final String username;
	private final boolean servicedeskLogin;
	
	/**
	 * Package-private constructor, so code outside this package obtains instances through the
	 * builder, which rejects a null username.
	 */
	AuthenticationInformationImpl(@Nonnull String username, boolean servicedeskLogin) {
		super();
		this.username = username;
		this.servicedeskLogin = servicedeskLogin;
	}

	/**
	 * The username that the authentication attempt was requested for
	 * @return the username
	 */
	@Override
	public String getUsername() {
		return username;
	}
	
	/**
	 * Whether this is a servicedesk login
	 * @return true if this is a servicedesk login
	 */
	@Override
	public boolean isServicedeskLogin() {
		return servicedeskLogin;
	}

}

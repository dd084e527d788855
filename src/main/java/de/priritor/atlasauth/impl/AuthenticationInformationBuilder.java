/*
 * Collects a username and a service desk flag through fluent setters and builds an
 * AuthenticationInformationImpl from them.
 */
package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationInformation;

/**
 * Builder for creating instances of AuthenticationInformation
 *
 */
public class AuthenticationInformationBuilder {
	
	private String username;
	private boolean servicedeskLogin;
	
	public AuthenticationInformationBuilder username(String username) {
		this.username = username;
		return this;
	}
	
	public AuthenticationInformationBuilder servicedeskLogin(boolean servicedeskLogin) {
		this.servicedeskLogin = servicedeskLogin;
		return this;
	}
	
	public AuthenticationInformation build() {
		// The username is the only required value; build fails with NullPointerException when it
		// was never set, while servicedeskLogin defaults to false.
		if (username == null) {
			throw new NullPointerException("Username is not set");
		}
		
		return new AuthenticationInformationImpl(username, servicedeskLogin);
	}

}

/*
 * Assembles AuthenticationResultImpl instances, either from scratch or by copying every property
 * of an existing result so single fields can be changed; build checks the required fields and
 * passes the rest through unchanged.
 */
package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for creating instances of AuthenticationResult
 *
 */
public class AuthenticationResultBuilder {
	
	private String message;
	private AuthenticationResult.Outcome outcome;
	private boolean responseCommitted = false;
	private String userid;
	/**
	 * Placeholder information with username "NONE", so a result built without setting information
	 * still passes the null check in build.
	 */
	private AuthenticationInformation authenticationInformation = AuthenticationInformation.builder().username("NONE").build();
	
	public AuthenticationResultBuilder() { }
	
	/**
	 * Copies all five properties, so a caller can, say, change only the outcome and keep the
	 * userid, message and information of the original result.
	 */
	public AuthenticationResultBuilder(AuthenticationResult other) {
		authenticationInformation = other.getAuthenticationInformation();
		userid = other.getUserid();
		message = other.getMessage();
		outcome = other.getOutcome();
		responseCommitted = other.isResponseCommitted();
	}
	
	public AuthenticationResultBuilder message(@Nullable String message) {
		this.message = message;
		return this;
	}
	
	public AuthenticationResultBuilder userid(@Nullable String userid) {
		this.userid = userid;
		return this;
	}
	
	public AuthenticationResultBuilder authenticationInformation(@Nonnull AuthenticationInformation authenticationInformation) {
		this.authenticationInformation = authenticationInformation;
		return this;
	}
	
	public AuthenticationResultBuilder outcome(@Nonnull AuthenticationResult.Outcome outcome) {
		this.outcome = outcome;
		return this;
	}
	
	public AuthenticationResultBuilder responseCommitted(boolean responseCommitted) {
		this.responseCommitted = responseCommitted;
		return this;
	}
	
	public AuthenticationResult build() {
		// The outcome has no default and must be set unless copied; information is null only if it
		// was set or copied as null.
		if (outcome == null) {
			throw new NullPointerException("outcome must not be null");
		}

		if (authenticationInformation == null) {
			throw new NullPointerException("authenticationInformation must not be null");
		}
		
		return new AuthenticationResultImpl(authenticationInformation, outcome, userid, message, responseCommitted);
	}

}

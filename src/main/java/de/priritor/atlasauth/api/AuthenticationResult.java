package de.priritor.atlasauth.api;

import de.priritor.atlasauth.impl.AuthenticationResultBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of an authentication request which can be passed to other
 * authenticators or returned to the user whose authentication request
 * this result relates to
 *
 */
public interface AuthenticationResult {
	
	/**
	 * Outcome of the authentication request,
	 * denotes whether the authentication was successful or not
	 *
	 */
	enum Outcome {
		/** Authentication was successful */
		SUCCESS,
		/** Authentication has failed */
		FAILED,
		/** Authentication failed due to an error */
		ERROR,
		/** Authentication was skipped or is still in progress or needs further interaction */
		SKIPPED,
		/** The user is already authorized */
		ALREADY_AUTHORIZED,
		/** Logout initiated */
		LOGOUT,
		/** Servicedesk logout, step 1 */
		SD_LOGOUT_STEP_1,
		/** Servicedesk logout, step 2 */
		SD_LOGOUT_STEP_2
	}
	
	/**
	 * Creates a new AuthenticationResultBuilder
	 * @return a new AuthenticationResultBuilder
	 */
	static AuthenticationResultBuilder builder() { return new AuthenticationResultBuilder(); }

	/**
	 * Creates a new pre-populated AuthenticationResultBuilder
	 * @param other the AuthenticationResult to use for pre-population
	 * @return an AuthenticationResultBuilder pre-populated with the properties
	 *               from the given AuthenticationResult
	 */
	static AuthenticationResultBuilder builder(AuthenticationResult other) { return new AuthenticationResultBuilder(other); }
	
	/**
	 * @return the outcome of the authentication, see {@link Outcome}
	 */
	@Nonnull
	Outcome getOutcome();

	/**
	 * <b>Only for debugging!</b> Gets an error message to show on the screen or written to the log.
	 * Null should be returned if the request was successful.
	 *
	 * @return the message
	 */
	@Nullable
	String getMessage();

	/**
	 * Gets the userid of the authentication request for which the result is being returned
	 * @return the userid or null if authentication failed
	 */
	@Nullable
	String getUserid();

	/**
	 * If the HTTP response has been committed. If so, processing in the authentication chain
	 * should terminate (without throwing an exception!)
	 * @return true if the HTTP response was committed by this Authenticator hook, false otherwise
	 */
	boolean isResponseCommitted();

	/**
	 * Information about the user that authenticated/logged in
	 * @return the user's AuthenticationInformation
	 */
	AuthenticationInformation getAuthenticationInformation();
	
}

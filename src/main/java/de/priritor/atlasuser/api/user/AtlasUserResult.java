/*
 * Carries the outcome of a user read or update. A success holds the user and a null message; a
 * failure holds a message and no user, so callers check isSuccess before unwrapping
 * getResultingUser.
 */
package de.priritor.atlasuser.api.user;

import java.util.Optional;

/**
 * The outcome of reading or updating a user: the user on success, a message on failure.
 *
 */
public final class AtlasUserResult {

	private final boolean success;
	private final AtlasUser resultingUser;
	private final String message;

	private AtlasUserResult(boolean success, AtlasUser resultingUser, String message) {
		this.success = success;
		this.resultingUser = resultingUser;
		this.message = message;
	}

	public static AtlasUserResult success(AtlasUser resultingUser) {
		return new AtlasUserResult(true, resultingUser, null);
	}

	public static AtlasUserResult failure(String message) {
		return new AtlasUserResult(false, null, message);
	}

	public boolean isSuccess() {
		return success;
	}

	public Optional<AtlasUser> getResultingUser() {
		// The Optional is empty on every failure, and also on a success that was created with
		// null.
		return Optional.ofNullable(resultingUser);
	}

	public String getMessage() {
		return message;
	}

}

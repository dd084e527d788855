package de.priritor.atlasuser.api.user;

/**
 * Reads and updates users of the application's directories.
 *
 */
public interface AtlasUserAdapter {

	/**
	 * Reads the user the reference points at, from the first directory that holds it
	 * @param reference the attribute, value and directory (-1 for every directory) to look in
	 * @return the user found, or a failure when no directory or several users match
	 */
	AtlasUserResult readFirstUniqueUser(AtlasUserReference reference);

	/**
	 * Stores the user's attribute values at the user its reference points at
	 * @param user the reference and the values to store
	 * @return the updated user, or a failure
	 */
	AtlasUserResult update(AtlasUser user);

}

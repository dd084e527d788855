package de.priritor.atlasauth.api;

import de.priritor.atlasauth.impl.AuthenticationConfigurationBuilder;

/**
 * Configuration for AtlasAuth
 *
 */
public interface AuthenticationConfiguration {
	
	/**
	 * Creates a new AuthenticationConfigurationBuilder
	 * @return a new AuthenticationConfigurationBuilder
	 */
	static AuthenticationConfigurationBuilder builder() { return new AuthenticationConfigurationBuilder(); }

	/**
	 * Look for the user in directories that are not the first in the directory list
	 * @return Whether remote directories should be searched for the user
	 */
	boolean isFetchFromRemoteDirectory();

	/**
	 * Whether we should trigger updating the remote user in the origin remote directory, i.e. Atlassian Crowd
	 * @return whether to trigger an update on the remote directory
	 */
	boolean isTriggerUpdateOnCrowdDirectories();
	
}

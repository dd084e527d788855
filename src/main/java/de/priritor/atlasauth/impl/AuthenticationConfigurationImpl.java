package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationConfiguration;

/**
 * Implementation of the AuthenticationConfiguration interface
 *
 */
public class AuthenticationConfigurationImpl implements AuthenticationConfiguration {

	/**
	 * Immutable. Both values are fixed at construction, normally through
	 * AuthenticationConfigurationBuilder.
	 */
	private final boolean fetchFromRemoteDirectory;
	private final boolean triggerUpdateOnCrowdDirectories;
	
	/**
	 * Public, so instances can also be made without the builder and its true defaults.
	 */
	public AuthenticationConfigurationImpl(boolean fetchFromRemoteDirectory, boolean triggerUpdateOnCrowdDirectories) {
		this.fetchFromRemoteDirectory = fetchFromRemoteDirectory;
		this.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
	}

	/**
	 * Look for the user in directories that are not the first in the directory list
	 * @return Whether remote directories should be searched for the user
	 */
	@Override
	public boolean isFetchFromRemoteDirectory() {
		return fetchFromRemoteDirectory;
	}

	/**
	 * Whether we should trigger updating the remote user in the origin remote directory, i.e. Atlassian Crowd
	 * @return whether to trigger an update on the remote directory
	 */
	@Override
	public boolean isTriggerUpdateOnCrowdDirectories() {
		return triggerUpdateOnCrowdDirectories;
	}

}

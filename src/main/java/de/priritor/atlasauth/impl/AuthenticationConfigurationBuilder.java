/*
 * Collects the two AuthenticationConfiguration flags through fluent setters and passes them to
 * AuthenticationConfigurationImpl on build.
 */
package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationConfiguration;

/**
 * Builder for creating instances of AuthenticationConfiguration
 *
 */
public class AuthenticationConfigurationBuilder {

	/**
	 * Both flags default to true, so a builder used without setters yields a configuration that
	 * searches remote directories and triggers Crowd updates.
	 */
	private boolean fetchFromRemoteDirectory = true;
	private boolean triggerUpdateOnCrowdDirectories = true;
	
	public AuthenticationConfigurationBuilder fetchFromRemoteDirectory(boolean fetchFromRemoteDirectory) {
		this.fetchFromRemoteDirectory = fetchFromRemoteDirectory;
		return this;
	}
	
	public AuthenticationConfigurationBuilder triggerUpdateOnCrowdDirectories(boolean triggerUpdateOnCrowdDirectories) {
		this.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
		return this;
	}
	
	public AuthenticationConfiguration build() {
		return new AuthenticationConfigurationImpl(fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
	}
	
}

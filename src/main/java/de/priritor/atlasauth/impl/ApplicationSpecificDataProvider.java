package de.priritor.atlasauth.impl;

/**
 * This is a provider for data that is specific to the application on which Atlas-Auth is running.
 *
 */
public interface ApplicationSpecificDataProvider {
    /**
     * Gets the URL for the application login page,
     * e.g. the login.action page of Confluence
     *
     * @return login page URL
     */
    String getLoginPageUrl();

    /**
     * Gets the name of the HTTP requests URL parameter that should be used to store
     * destination URL, i.e. where the user wants to go to before authentication
     *
     * @return URL parameter name
     */
    String getDestinationUrlParameterName();
}

/* Stand-in for the host program (Seraph, in Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;

/**
 * Holds the configured authenticator: a DefaultAuthenticator unless the host sets another.
 */
public class SecurityConfig {
    private volatile Authenticator authenticator = new DefaultAuthenticator();

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }
}

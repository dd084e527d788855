/* Stand-in for the host program (Seraph, in Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.seraph.auth;

public class AuthenticatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticatorException(String message) {
        super(message);
    }
}

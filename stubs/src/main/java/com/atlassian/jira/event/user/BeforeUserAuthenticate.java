/* Stand-in for the host program (Jira): only the members this plug-in calls. */
package com.atlassian.jira.event.user;

public class BeforeUserAuthenticate {
    private final String username;

    public BeforeUserAuthenticate(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}

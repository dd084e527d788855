/* Stand-in for the host program (Jira): only the members this plug-in calls. */
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class LoginEvent {
    private final ApplicationUser user;

    public LoginEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}

/* Stand-in for the host program (Jira): only the members this plug-in calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {

    String getName();

    boolean isActive();
}

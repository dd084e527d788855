/* Stand-in for the host program (Jira): only the members this plug-in calls. */
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {

    /** How many times the user has logged in, or null if never */
    Long getLoginCount();
}

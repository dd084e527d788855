/* Stand-in for the host program (Bamboo): only the members this plug-in calls. */
package com.atlassian.bamboo.user;

public interface LoginInformation {

    /** How many times the user has authenticated */
    long getAuthenticationCount();
}

/* Stand-in for the host program (Jira): only the members this plug-in calls. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {

    /** The user of that name, or null */
    ApplicationUser getUserByName(String userName);
}

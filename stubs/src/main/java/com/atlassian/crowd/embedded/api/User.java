/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {

    long getDirectoryId();

    String getDisplayName();

    String getEmailAddress();
}

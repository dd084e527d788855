/* Stand-in for the host program (Confluence): only the members this plug-in calls. */
package com.atlassian.confluence.user;

public interface UserAccessor {

    /** The user of that name, or null */
    ConfluenceUser getUserByName(String name);

    boolean isDeactivated(ConfluenceUser user);
}

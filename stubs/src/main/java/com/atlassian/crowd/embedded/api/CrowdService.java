/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface CrowdService {

    /** The user of that name in the first active directory that holds it, or null */
    User getUser(String name);

    /** The group of that name, or null */
    Group getGroup(String name);

    boolean isUserMemberOfGroup(User user, Group group);

    boolean addUserToGroup(User user, Group group);
}

/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

public interface RemoteDirectory {

    /** The directory that owns the users, e.g. the LDAP server behind a local copy */
    RemoteDirectory getAuthoritativeDirectory();

    User findUserByName(String name) throws UserNotFoundException;

    <T> List<T> searchUsers(EntityQuery<T> query);

    String getDescriptiveName();

    /** Copies the authoritative directory's current values of the user into the local copy */
    void updateUserFromRemoteDirectory(User user) throws UserNotFoundException, OperationFailedException;
}

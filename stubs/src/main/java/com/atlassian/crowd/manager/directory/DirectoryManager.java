/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {

    List<Directory> findAllDirectories();

    User findUserByName(long directoryId, String userName) throws UserNotFoundException;

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query);

    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws UserNotFoundException;
}

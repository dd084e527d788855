/* Stand-in for the host program (the user directories of Jira, Confluence and Bamboo): only the members this plug-in calls. */
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

public interface DelegatedAuthenticationDirectory extends RemoteDirectory {

    User addOrUpdateLdapUser(String name) throws UserNotFoundException, OperationFailedException;
}

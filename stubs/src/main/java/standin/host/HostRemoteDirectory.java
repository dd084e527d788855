/* Stand-in for the host programs (Crowd's directory implementations in Jira, Confluence and Bamboo): a directory of the in-memory host as the plug-in reaches it. */
package standin.host;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.List;

/**
 * One side of a directory: the local copy, or with {@code authoritative} the LDAP or Crowd side.
 */
class HostRemoteDirectory implements RemoteDirectory {
    final HostDirectory directory;
    private final boolean authoritative;

    HostRemoteDirectory(HostDirectory directory, boolean authoritative) {
        this.directory = directory;
        this.authoritative = authoritative;
    }

    private List<HostUser> users() {
        return authoritative ? directory.remoteUsers : directory.users;
    }

    @Override
    public RemoteDirectory getAuthoritativeDirectory() {
        return new HostRemoteDirectory(directory, true);
    }

    @Override
    public User findUserByName(String name) throws UserNotFoundException {
        return HostDirectory.find(users(), name);
    }

    @Override
    public <T> List<T> searchUsers(EntityQuery<T> query) {
        return HostDirectory.search(users(), query);
    }

    @Override
    public String getDescriptiveName() {
        return directory.name + (authoritative ? " (remote)" : "");
    }

    @Override
    public void updateUserFromRemoteDirectory(User user) throws UserNotFoundException {
        directory.copyFromRemote(user.getName());
    }

    /** The local copy of a CONNECTOR or CROWD directory */
    static class Caching extends HostRemoteDirectory implements DbCachingRemoteDirectory {
        Caching(HostDirectory directory) {
            super(directory, false);
        }
    }

    /** A DELEGATING directory */
    static class Delegating extends HostRemoteDirectory implements DelegatedAuthenticationDirectory {
        Delegating(HostDirectory directory) {
            super(directory, false);
        }

        @Override
        public User addOrUpdateLdapUser(String name) throws UserNotFoundException {
            return directory.copyFromRemote(name);
        }
    }
}

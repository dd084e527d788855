/* Stand-in for the host programs (Crowd in Jira, Confluence and Bamboo): a user directory of the in-memory host, read from the host file. */
package standin.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A directory: its local copy of users ({@code users}) and, for DELEGATING, CONNECTOR and CROWD directories,
 * the authoritative LDAP or Crowd side ({@code remoteUsers}).
 */
public class HostDirectory implements Directory {
    private static final Logger logger = LoggerFactory.getLogger(HostDirectory.class);

    public Long id;
    public String name;
    public DirectoryType type = DirectoryType.INTERNAL;
    public boolean active = true;
    public Map<String, String> attributes = new LinkedHashMap<>();
    public List<HostUser> users = new ArrayList<>();
    public List<HostUser> remoteUsers = new ArrayList<>();

    static HostUser find(List<HostUser> users, String name) throws UserNotFoundException {
        return users.stream().filter(user -> user.name.equals(name)).findFirst()
                .orElseThrow(() -> new UserNotFoundException("User " + name + " was not found"));
    }

    /** The users matching the query's restriction: the e-mail address or the user attribute the property names */
    @SuppressWarnings("unchecked")
    static <T> List<T> search(List<HostUser> users, EntityQuery<T> query) {
        TermRestriction<?> restriction = query.getSearchRestriction();
        String property = restriction.getProperty().getPropertyName();
        return (List<T>) users.stream()
                .filter(user -> Objects.equals(restriction.getValue(),
                        property.equals(UserTermKeys.EMAIL.getPropertyName()) ? user.email : user.attributes.get(property)))
                .skip(query.getStartIndex()).limit(query.getMaxResults()).collect(Collectors.toList());
    }

    /** Copies the remote user's current values into the local copy */
    HostUser copyFromRemote(String userName) throws UserNotFoundException {
        HostUser copy = find(remoteUsers, userName).copyFor(id);
        users.removeIf(user -> user.name.equals(userName));
        users.add(copy);
        logger.info("Copied user {} from the remote side into the local copy of directory {}", userName, name);
        return copy;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getValue(String name) {
        return attributes.get(name);
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }
}

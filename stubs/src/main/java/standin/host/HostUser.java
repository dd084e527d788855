/* Stand-in for the host programs (Crowd, Jira, Confluence, Bamboo): a user of the in-memory host, read from the host file. */
package standin.host;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One user, seen by each application as its own user type. Active, enabled and not deactivated are one flag.
 */
public class HostUser implements User, ApplicationUser, ConfluenceUser, BambooUser {
    public String name;
    public String displayName;
    public String email;
    public boolean active = true;
    public Map<String, String> attributes = new LinkedHashMap<>();

    long directoryId;

    /** A copy of this user for the directory of that id */
    HostUser copyFor(long directoryId) {
        HostUser copy = new HostUser();
        copy.name = name;
        copy.displayName = displayName;
        copy.email = email;
        copy.active = active;
        copy.attributes = new LinkedHashMap<>(attributes);
        copy.directoryId = directoryId;
        return copy;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isEnabled() {
        return active;
    }

    @Override
    public String toString() {
        return name;
    }
}

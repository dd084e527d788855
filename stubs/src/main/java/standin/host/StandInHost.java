/* Stand-in for the host programs (Jira, Confluence and Bamboo with their Crowd directories): the in-memory host that loads this plug-in, read from a host file in JSON. */
package standin.host;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's state (directories, groups, login records, published events) and the components it hands to the
 * plug-in. Every change the host makes is logged at INFO.
 */
public class StandInHost {
    private static final Logger logger = LoggerFactory.getLogger(StandInHost.class);

    public String baseUrl;
    public String version;
    public List<HostDirectory> directories = new ArrayList<>();
    /** Group name to the names of its members */
    public Map<String, Set<String>> groups = new LinkedHashMap<>();
    /** User name to the number of earlier successful logins */
    public Map<String, Long> logins = new ConcurrentHashMap<>();

    /** User name to the number of failed logins, which a successful login resets */
    public final Map<String, Integer> failedLogins = new ConcurrentHashMap<>();
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private final Map<String, Date> lastLogins = new ConcurrentHashMap<>();
    private final Date started = new Date();

    /** Loads the host from a host file and registers its components in the container */
    public static StandInHost load(Path hostFile) throws IOException {
        return parse(Files.readString(hostFile));
    }

    public static StandInHost parse(String json) throws IOException {
        StandInHost host = new ObjectMapper().readValue(json, StandInHost.class);
        for (HostDirectory directory : host.directories) {
            directory.users.forEach(user -> user.directoryId = directory.id);
            directory.remoteUsers.forEach(user -> user.directoryId = directory.id);
        }
        ContainerManager.getInstance().getContainerContext()
                .registerComponent("loginInformationManager", host.loginInformationManager());
        return host;
    }

    public HostDirectory directory(long id) {
        return directories.stream().filter(directory -> directory.id == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No directory " + id));
    }

    /** The local user of that name in the first active directory that holds it, or null */
    public HostUser user(String name) {
        return directories.stream().filter(directory -> directory.active).flatMap(directory -> directory.users.stream())
                .filter(user -> user.name.equals(name)).findFirst().orElse(null);
    }

    private void recordLogin(String userName) {
        long count = logins.merge(userName, 1L, Long::sum);
        lastLogins.put(userName, new Date());
        logger.info("Recorded login {} of user {}", count, userName);
    }

    private void resetFailedLogins(String userName) {
        failedLogins.put(userName, 0);
        logger.info("Reset the failed login count of user {}", userName);
    }

    public ApplicationProperties applicationProperties() {
        return new ApplicationProperties() {
            @Override
            public String getBaseUrl(UrlMode urlMode) {
                return urlMode == UrlMode.RELATIVE ? URI.create(baseUrl).getPath() : baseUrl;
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
    }

    public TransactionTemplate transactionTemplate() {
        return new TransactionTemplate() {
            @Override
            public <T> T execute(TransactionCallback<T> action) {
                return action.doInTransaction();
            }
        };
    }

    public EventPublisher eventPublisher() {
        // Only appends the event to events and logs it; unlike the host's publisher, it delivers
        // nothing to registered listeners.
        return event -> {
            events.add(event);
            logger.info("Published {}", event.getClass().getSimpleName());
        };
    }

    public CrowdDirectoryService crowdDirectoryService() {
        return () -> new ArrayList<>(directories);
    }

    public DirectoryManager directoryManager() {
        return new DirectoryManager() {
            @Override
            public List<Directory> findAllDirectories() {
                return new ArrayList<>(directories);
            }

            @Override
            public com.atlassian.crowd.model.user.User findUserByName(long directoryId, String userName)
                    throws UserNotFoundException {
                return HostDirectory.find(directory(directoryId).users, userName);
            }

            @Override
            public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) {
                return HostDirectory.search(directory(directoryId).users, query);
            }

            @Override
            public void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
                    throws UserNotFoundException {
                HostUser user = HostDirectory.find(directory(directoryId).users, userName);
                // Joins each attribute's values with commas into one string, so a key with the
                // values a and b is stored as "a,b"; Crowd instead keeps each value of a
                // multi-valued attribute on its own.
                attributes.forEach((key, values) -> user.attributes.put(key, String.join(",", values)));
                logger.info("Stored attributes {} of user {} in directory {}", attributes.keySet(), userName, directoryId);
            }
        };
    }

    public CrowdService crowdService() {
        return new CrowdService() {
            @Override
            public User getUser(String name) {
                return user(name);
            }

            @Override
            public Group getGroup(String name) {
                return groups.containsKey(name) ? () -> name : null;
            }

            @Override
            public boolean isUserMemberOfGroup(User user, Group group) {
                return groups.get(group.getName()).contains(user.getName());
            }

            @Override
            public boolean addUserToGroup(User user, Group group) {
                boolean added = groups.get(group.getName()).add(user.getName());
                if (added) {
                    logger.info("Added user {} to group {}", user.getName(), group.getName());
                }
                return added;
            }
        };
    }

    /** DELEGATING directories delegate, CONNECTOR and CROWD directories keep a local copy */
    public DirectoryInstanceLoader directoryInstanceLoader() {
        return directory -> {
            HostDirectory hostDirectory = (HostDirectory) directory;
            switch (directory.getType()) {
                case DELEGATING:
                    return new HostRemoteDirectory.Delegating(hostDirectory);
                case CONNECTOR:
                case CROWD:
                    return new HostRemoteDirectory.Caching(hostDirectory);
                default:
                    return new HostRemoteDirectory(hostDirectory, false);
            }
        };
    }

    public UserManager userManager() {
        return this::user;
    }

    public LoginService loginService() {
        return new LoginService() {
            @Override
            public LoginInfo getLoginInfo(String userName) {
                return () -> logins.get(userName);
            }

            @Override
            public void updateLastLoginTime(ApplicationUser user) {
                recordLogin(user.getName());
            }

            @Override
            public void resetFailedLoginCount(ApplicationUser user) {
                resetFailedLogins(user.getName());
            }
        };
    }

    public UserAccessor userAccessor() {
        return new UserAccessor() {
            @Override
            public ConfluenceUser getUserByName(String name) {
                return user(name);
            }

            @Override
            public boolean isDeactivated(ConfluenceUser user) {
                return !((HostUser) user).active;
            }
        };
    }

    /** The last successful login is known where the user has logged in before */
    public LoginManager loginManager() {
        return new LoginManager() {
            @Override
            public com.atlassian.confluence.security.login.LoginInfo getLoginInfo(String userName) {
                return () -> logins.getOrDefault(userName, 0L) > 0 ? lastLogins.getOrDefault(userName, started) : null;
            }

            @Override
            public void onSuccessfulLoginAttempt(String userName, HttpServletRequest request) {
                recordLogin(userName);
            }
        };
    }

    public BambooUserManager bambooUserManager() {
        return this::user;
    }

    public LoginInformationManager loginInformationManager() {
        return new LoginInformationManager(userName -> () -> logins.getOrDefault(userName, 0L)) {
            @Override
            public void resetFailedLoginAttemptsCount(String userName) {
                resetFailedLogins(userName);
            }
        };
    }
}

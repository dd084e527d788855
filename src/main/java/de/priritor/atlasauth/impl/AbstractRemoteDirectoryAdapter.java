/*
 * Finds users in Crowd remote directories, refreshes their local copies and adds them to a
 * directory's configured default groups. findRemoteUser and the public updateRemoteUser accept
 * only DELEGATING, CONNECTOR and CROWD directories and return early when remote fetching is off;
 * both may first send a PUT to a Crowd server through triggerUpdateInCrowd before loading the
 * RemoteDirectory from the DirectoryInstanceLoader. A user found by findRemoteUser is copied
 * locally by addOrUpdateLdapUser or updateUserFromRemoteDirectory, depending on the directory
 * class, and then given the groups listed in autoAddGroups through the CrowdService. One
 * OkHttpClient is built per instance and reused for every trigger call.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRemoteDirectoryAdapter implements RemoteDirectoryAdapter {

    private static final transient Logger logger = LoggerFactory
            .getLogger(AbstractRemoteDirectoryAdapter.class);
    private final DirectoryInstanceLoader directoryInstanceLoader;
    private final CrowdService crowdService;
    /**
     * Shared by every triggerUpdateInCrowd call; its connect, read and write timeouts bound how
     * long a login can wait on an unreachable Crowd server.
     */
    private final OkHttpClient okHttpClient;
    /**
     * Seconds, applied to each of the three OkHttp timeouts.
     */
    private static final int REQUEST_TIMEOUT = 30;

    /**
     * Name of the user attribute that ADDITIONALID lookups match exactly against.
     */
    @Nonnull private static final String ATTR_ADDITIONAL_ID = "ATTR_ADDITIONAL_ID";

    public AbstractRemoteDirectoryAdapter(DirectoryInstanceLoader directoryInstanceLoader,
            CrowdService crowdService) {
        this.directoryInstanceLoader = directoryInstanceLoader;
        this.crowdService = crowdService;

        this.okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .build();
    }

    /**
     * Finds the provided user id in the remote directory
     *
     * @param attribute The attribute that we are searching on
     * @param attributeValue The attribute value to search for, e.g. the username
     * @param directory the Crowd Directory to search
     * @param fetchRemoteDirectories whether to actually search remote directories, only for DELEGATING, CROWD and CONNECTOR directories
     * @param triggerUpdateInCrowd whether to trigger updating the user in CROWD directories,
     *             only used when searching with username as authentication attribute
     * @return The user found
     * @throws SyncRequiredException if the new remote and authoritative directories were found
     *             but the application is using the out-dated connector methods. The Sync is required and a restart is needed.
     */
    @Override
    public Principal findRemoteUser(
            @Nonnull final AuthenticationAttribute attribute,
            @Nonnull final String attributeValue,
            @Nonnull final Directory directory,
            final boolean fetchRemoteDirectories,
            final boolean triggerUpdateInCrowd)
            throws SyncRequiredException {

        final DirectoryType directoryType = directory.getType();
        // Only these three types are searched remotely; any other type returns null before the
        // Crowd trigger or any remote call.
        if(directoryType != DirectoryType.DELEGATING && directoryType != DirectoryType.CONNECTOR && directoryType != DirectoryType.CROWD) {
            logger.debug("{} of type {} is not a directory type for remote search", directory.getName(), directory.getType().toString());
            return null;
        }

        // Checked after the type test, so a disabled fetch also suppresses the Crowd trigger
        // below.
        if(!fetchRemoteDirectories) {
            logger.debug("fetchRemoteDirectories is disabled, not searching in the remote directory {}", directory.getName());
            return null;
        }

        if (triggerUpdateInCrowd) {
            // The trigger sends the value as a username, so it runs only for USERNAME lookups; for
            // EMAIL or ADDITIONALID it is skipped and the search still runs.
            if (attribute == AuthenticationAttribute.USERNAME) {
                triggerUpdateInCrowd(attributeValue, directory);
            } else {
                logger.debug("Trigger update in crowd is only available when using username as authentication attribute");
            }
        }

        try {
            final RemoteDirectory remoteDirectory = directoryInstanceLoader.getDirectory(directory);
            final RemoteDirectory authoritativeDirectory = remoteDirectory.getAuthoritativeDirectory();

            User remoteUser;
            if (attribute == AuthenticationAttribute.USERNAME) {
                remoteUser = authoritativeDirectory.findUserByName(attributeValue);
            } else if (attribute == AuthenticationAttribute.EMAIL) {
                // Asks for at most two results (start 0, max 2), which is enough to tell a unique
                // match from an ambiguous one. Example: three users sharing an address give a list
                // of two, which the size check below rejects.
                final EntityQuery<User> eq = new UserQuery(User.class, new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, attributeValue), 0, 2);
                final List<User> users = authoritativeDirectory.searchUsers(eq);
                // An empty result is raised as UserNotFoundException so the catch below turns it
                // into null with only a debug log.
                if (users.isEmpty()) {
                    throw new UserNotFoundException("Remote user with email address " + attributeValue + " was not found in directory " + directory.getName() + ".");
                }
                // An ambiguous match is a UserAuthException, which reaches the generic catch: it
                // is logged as an error and null is returned instead of picking one user.
                if (users.size() > 1) {
                    throw new UserAuthException("Multiple users with email address " + attributeValue + " found in directory "
                            + remoteDirectory.getDescriptiveName() + ".");
                }
                remoteUser = users.get(0);
            } else if (attribute == AuthenticationAttribute.ADDITIONALID) {
                // Ad-hoc String Property naming ATTR_ADDITIONAL_ID, so the same exact-match,
                // max-two query can run on that user attribute.
                final Property<String> property = new Property<String>(){
                    @Override public String getPropertyName() { return ATTR_ADDITIONAL_ID; }
                    @Override public Class<String> getPropertyType() { return String.class; }
                };

                final TermRestriction<String> termRestriction = new TermRestriction(property, MatchMode.EXACTLY_MATCHES, attributeValue);
                final EntityQuery<User> eq = new UserQuery(User.class, termRestriction, 0, 2);

                final List<User> users = authoritativeDirectory.searchUsers(eq);

                if (users.isEmpty()) {
                    throw new UserNotFoundException("Remote user with additionalId " + attributeValue + " was not found in directory " + directory.getName() + ".");
                }

                if (users.size() > 1) {
                    throw new UserAuthException("Multiple users with additionalId " + attributeValue + " found in directory " + remoteDirectory.getDescriptiveName() + ".");
                }

                remoteUser = users.get(0);
            } else {
                // Reached only for values other than the three handled above; no remote search is
                // done.
                logger.error("Authentication attribute {} is not supported.", attribute);
                return null;
            }
            logger.info("Found user in authorative directory: {}, {} ", remoteUser.getDisplayName(), remoteUser.getEmailAddress());

            // The local copy is refreshed using the name from the remote record, which for EMAIL
            // and ADDITIONALID lookups differs from attributeValue. If this step throws, the
            // catches below return null or rethrow, so the found user is not returned.
            updateRemoteUser(directory, remoteDirectory, remoteUser.getName(), remoteUser);
            return remoteUser;
        } catch (final UserNotFoundException e) {
            logger.debug("Remote user with <{}:{}> was not found in directory {}", attribute, attributeValue, directory.getName());
            return null;
        } catch (final SyncRequiredException e) {
            // Rethrown before the generic Exception catch, which would otherwise swallow it; every
            // other failure becomes a null result.
            throw e;
        } catch (final Exception e) {
            logger.error("Searching user <{}:{}> in remote directory {} failed", attribute, attributeValue, directory.getName(), e);
            return null;
        }
    }

    /**
     * Copies the found user into the local store according to the concrete directory class, then
     * assigns default groups with always set to true, bypassing the connector sync setting.
     * Delegated directories are updated by userid, caching directories by the User object.
     */
    private void updateRemoteUser(final Directory directory, final RemoteDirectory remoteDirectory, final String userid, final User remoteUser)
            throws UserNotFoundException, OperationFailedException, SyncRequiredException {

        if (remoteDirectory instanceof DelegatedAuthenticationDirectory) {
            final DelegatedAuthenticationDirectory delegatingDirectory = (DelegatedAuthenticationDirectory) remoteDirectory;
            delegatingDirectory.addOrUpdateLdapUser(userid);
            assignDirectoryDefaultGroups(remoteUser, directory, true);
        } else if (remoteDirectory instanceof DbCachingRemoteDirectory) {
            final DbCachingRemoteDirectory dbCachingRemoteDirectory = (DbCachingRemoteDirectory) remoteDirectory;
            logger.debug("Calling updateUserFromRemoteDirectory for {}", remoteDirectory.toString());
            try {
                dbCachingRemoteDirectory.updateUserFromRemoteDirectory(remoteUser);
            } catch (final java.lang.NoSuchMethodError e) {
                throw new SyncRequiredException();
            }
            assignDirectoryDefaultGroups(remoteUser, directory, true);
        } else {
            // Directories of any other class get neither a copy nor default groups, only this
            // warning.
            logger.warn("Directory {} is of unexpected class {}, not triggering user copy or something like that", remoteDirectory.getDescriptiveName(), remoteDirectory.getClass().getName());
        }
    }

    /**
     * Unlike findRemoteUser, this returns nothing, assigns no default groups and triggers Crowd
     * without checking an attribute, since the value is always a userid. Exceptions from the
     * trigger, lookup and update are caught inside and logged as warnings.
     */
    @Override
    public void updateRemoteUser(@Nonnull final String userid, @Nonnull final Directory directory,
            final boolean fetchRemoteDirectories, final boolean triggerUpdateInCrowd) {
        logger.debug("updateRemoteUser is called");
        try {
            if(directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR
                    && directory.getType() != DirectoryType.CROWD) {
                logger.debug("Not updating the remote user from directory of type {}", directory.getType());
                return;
            }

            if(!fetchRemoteDirectories) {
                logger.info("fetchRemoteDirectories is disabled, not updating the user from the remote directory {}", directory.getName());
                return;
            }

            if (triggerUpdateInCrowd) {
                triggerUpdateInCrowd(userid, directory);
            }

            final RemoteDirectory remoteDirectory = directoryInstanceLoader.getDirectory(directory);
            // Delegated directories load the user by name themselves, so no User lookup is needed;
            // other directories must find the User before it can be refreshed.
            if (remoteDirectory instanceof DelegatedAuthenticationDirectory) {
                logger.debug("This is a DELEGATING directory, calling addOrUpdateLdapUser for {}", userid);
                final DelegatedAuthenticationDirectory delegatingDirectory = (DelegatedAuthenticationDirectory) remoteDirectory;
                logger.debug("delegting directory type is {}", delegatingDirectory.getClass().getCanonicalName());
                delegatingDirectory.addOrUpdateLdapUser(userid);
            } else {
                // Here the lookup runs on the remote directory itself, not its authoritative
                // directory; a null result is only warned about, and a thrown
                // UserNotFoundException reaches the catch below with the same message.
                final User user = remoteDirectory.findUserByName(userid);
                if (user != null) {
                    try {
                        logger.debug("Calling updateUserFromRemoteDirectory for {}", user.toString());
                        remoteDirectory.updateUserFromRemoteDirectory(user);
                    } catch (final java.lang.NoSuchMethodError e) {
                        throw new SyncRequiredException();
                    }
                } else {
                    logger.warn("Userid {} was not found in the remote directory", userid);
                }
            }
        } catch (final UserNotFoundException e) {
            logger.warn("Userid {} was not found in the remote directory", userid);
        } catch (final Exception e) {
            logger.warn("updateRemoteUser failed", e);
        }
    }

    /**
     * Entry point outside the lookup path: with always set to false, groups are added only when
     * isAssignDirectoryDefaultGroups allows it.
     */
    @Override
    public void assignDirectoryDefaultGroups(@Nonnull final Principal principal,
            @Nonnull final Directory directory) {
        assignDirectoryDefaultGroups(principal, directory, false);
    }

    /**
     * Only CONNECTOR directories qualify. A sync setting of "true" means every login; a missing
     * value or "only_when_first_created" means only when isFirstLogin says so; any other value,
     * e.g. "false", means never.
     */
    private boolean isAssignDirectoryDefaultGroups(final Principal principal, final Directory directory) {
        if (!(directory.getType().equals(DirectoryType.CONNECTOR))) {
            return false;
        }
        final String syncConfig = directory.getValue("crowd.sync.group.membership.after.successful.user.auth.enabled");
        final boolean addEveryLogin = syncConfig != null && syncConfig.equals("true");
        if (addEveryLogin) {
            return true;
        }
        final boolean addFirst = (syncConfig == null || syncConfig.equals("only_when_first_created"));
        if (addFirst) {
            return isFirstLogin(principal);
        }
        return false;
    }

    /**
     * Supplied by each subclass; decides the only_when_first_created case above.
     */
    protected abstract boolean isFirstLogin(final  Principal principal);

    private void assignDirectoryDefaultGroups(final Principal principal, final Directory directory,
            final boolean always) {
        // Only assign default groups to external directories
        if (directory.getType().equals(DirectoryType.INTERNAL)) {
            return;
        }
        // always skips the sync-setting check, as after a remote copy; INTERNAL directories were
        // already excluded above even when always is true.
        if (!always && !isAssignDirectoryDefaultGroups(principal, directory)) {
            logger.debug("No need to add this user to the directory default groups");
            return;
        }

        final String groups = directory.getValue("autoAddGroups");
        List<String> groupList = Collections.emptyList();

        logger.debug("autoAddGroups for directory {} are {}", directory.getName(), groups);

        if (groups != null && !groups.trim().isEmpty()) {
            // A pipe anywhere selects pipe as the separator, otherwise commas are used. Example:
            // "a|b,c" gives "a" and "b,c"; "a,,b" gives an empty entry that the loop below skips.
            if (groups.contains("|")) {
                groupList = Arrays.asList(groups.split("\\|"));
            } else {
                groupList = Arrays.asList(groups.split(","));
            }
        }
        try {
            final com.atlassian.crowd.embedded.api.User user = crowdService
                    .getUser(principal.getName());
            // The user must already exist locally through the CrowdService; otherwise no group is
            // touched.
            if (user == null) {
                logger.warn("User for principal {} is null, cannot add default directory groups",
                        principal.getName());
                return;
            }
            for (final String groupName : groupList) {
                if (groupName.trim().isEmpty()) {
                    logger.warn("groupName is empty, skipping");
                    continue;
                }
                logger.trace("Checking whether user is member of {}", groupName);

                final Group group = crowdService.getGroup(groupName);
                // Unknown group names are ignored and existing memberships are left alone, so
                // repeated logins do not add the user twice.
                if (group != null && !crowdService.isUserMemberOfGroup(user, group)) {
                    try {
                        final boolean groupAdded = crowdService.addUserToGroup(user, group);
                        if (groupAdded) {
                            logger.debug("added {} to group {}", user.getName(), group.getName());
                        }
                    } catch (final Exception groupException) {
                        logger.error("Adding {} to group {} failed", user.getName(),
                                group.getName(), groupException);
                    }
                }
            }
        } catch (final Exception e) {
            logger.warn("Adding default directory groups failed", e);
        }
    }

    /**
     * Triggers updating the given user in the given Crowd Directory
     *
     * @param userid The username of the user to update
     * @param directory The directory to update the user in
     */
    @Override
    public void triggerUpdateInCrowd(@Nonnull final String userid, @Nonnull final Directory directory) {
        // Only CROWD directories are contacted; for every other type this method does nothing.
        if(directory.getType() == DirectoryType.CROWD) {
            logger.debug("This is a CROWD-directory, triggering update there...");

            String crowdServerUrl = directory.getAttributes().get("crowd.server.url");
            // The server URL is made to end with a slash before the fixed REST path is appended,
            // so a base with or without a trailing slash gives the same trigger URL.
            if(!crowdServerUrl.endsWith("/")) {
                crowdServerUrl += "/";
            }
            final String triggerUrl = crowdServerUrl + "rest/de.priritor.updateuserfromremotedirectory/1.0/";

            logger.debug("URL for triggering update is {}", triggerUrl);

            final MediaType textType = MediaType.parse("text/plain");
            // The userid is sent as the plain-text body of a PUT to that path.
            RequestBody body = RequestBody.create(textType, userid);
            Request request = new Request.Builder()
                    .put(body) // HTTP method is PUT
                    .url(triggerUrl)
                    .build();

            // try-with-resources closes the Response. Any status other than 204 (No Content) is
            // only logged as a warning, and an IOException such as a timeout is logged too, so
            // callers are never told whether Crowd updated the user.
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.code() != 204 && logger.isWarnEnabled()) {
                    logger.warn("Unexpected response code: {}, message: {}", response.code(), response.message());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("HTTP response status is {}: {}", response.code(), response.message());
                }
            } catch (final IOException ioexception) {
                logger.warn("HTTP request to Crowd failed: ", ioexception);
            }
        }
    }

}

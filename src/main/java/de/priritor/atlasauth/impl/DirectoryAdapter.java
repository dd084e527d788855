package de.priritor.atlasauth.impl;

import com.atlassian.crowd.embedded.api.Directory;

import java.security.Principal;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Looks up users across the application's directories. findUser returns null when no directory
 * yields a user and throws UserAuthException when a lookup fails.
 * publishJiraBeforeUserAuthenticateEvent may do nothing in applications without such an event.
 */
public interface DirectoryAdapter {

    /**
     * Find a user either in a local directory (such as an internal directory) or a remote directory (such as an LDAP directory).
     * a local user is preferred over a remote user.
     *
     * @param authenticationAttribute          the attribute to find the user
     * @param authenticationAttributeValue     the username or other kind of value identifying the user
     * @param fetchFromRemoteDirectory         should a user be fetched from the remote directory
     * @param triggerUpdateOnCrowdDirectories if a directory is synachronized with Crowd also trigger the sync on the crowd side
     * @return the user found with exact match
     * @throws UserAuthException if the lookup of the user failed
     */
    @Nullable
    Principal findUser(@Nonnull AuthenticationAttribute authenticationAttribute, @Nonnull String authenticationAttributeValue,
                       boolean fetchFromRemoteDirectory, boolean triggerUpdateOnCrowdDirectories) throws UserAuthException;

    /**
     * Retrieve all directories of the application
     * @return the list of Atlassian directories
     */
    List<Directory> getAllDirectories();

    /**
     * Inform other parts of the application that a user is about to be authenticated by this library
     * @param username the user name to send
     */
    void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username);
}

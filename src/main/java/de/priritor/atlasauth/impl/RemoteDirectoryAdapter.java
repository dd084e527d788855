package de.priritor.atlasauth.impl;

import com.atlassian.crowd.embedded.api.Directory;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Platform implementations supply this. The Bamboo one is exported as a service under this
 * interface.
 */
public interface RemoteDirectoryAdapter {

  /**
   * Reads a remote user from the remote directory (also triggers updates to remote directory if needed, and assign default
   * groups to the user if configured.
   *
   * @param attribute
   *            The attribute.
   * @param value
   *            The value.
   * @param directory
   *            The directory to read the user from.
   * @param fetchRemoteDirectories
   *            Whether to search the remote directory at all.
   * @param triggerUpdateInCrowd
   *            Whether to trigger an update of the user in Crowd first.
   * @return The {@link Principal} of the user.
   * @throws SyncRequiredException
   *             if update not supported by this Crowd version
   */
  @Nullable
  Principal findRemoteUser(@Nonnull AuthenticationAttribute attribute, @Nonnull String value,
      @Nonnull Directory directory, boolean fetchRemoteDirectories, boolean triggerUpdateInCrowd) throws SyncRequiredException;

  /**
   * Update the remote user in the remote directory (Crowd).
   *
   * @param username
   *            The username of the user.
   * @param directory
   *            The directory to read the user from.
   * @param fetchRemoteDirectories
   *            Whether to update the user from the remote directory at all.
   * @param triggerUpdateInCrowd
   *            Whether to trigger an update of the user in Crowd first.
   * @throws SyncRequiredException
   *             if update not supported by this Crowd version
   */
  void updateRemoteUser(@Nonnull String username, @Nonnull Directory directory, boolean fetchRemoteDirectories,
      boolean triggerUpdateInCrowd) throws SyncRequiredException;

  /**
   * Adds the default groups configured for the directory to the given principal.
   */
  void assignDirectoryDefaultGroups(@Nonnull final Principal principal, @Nonnull final Directory directory);

  /**
   * Triggers an update of the user in the given directory.
   */
  void triggerUpdateInCrowd(@Nonnull final String username, @Nonnull final Directory directory);
}

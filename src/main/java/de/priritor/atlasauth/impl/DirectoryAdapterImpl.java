/*
 * Finds a user across all of the application's directories inside a single transaction, trying
 * each active directory in list order and stopping at the first one that yields a user. Within a
 * directory the user is looked up by name, by the additional-id attribute or by email. A local
 * miss falls back to the RemoteDirectoryAdapter, and a local hit gets the directory's default
 * groups. Failures are collected inside the transaction and rethrown after it. The
 * before-authenticate event hook receives either the requested or the resolved username.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.security.Principal;
import java.util.List;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Directory adapter based on the Crowd directory services, used in Confluence and Bitbucket
 */
@ConfluenceComponent
@BitbucketComponent
public class DirectoryAdapterImpl implements DirectoryAdapter {
    private static final Logger logger = LoggerFactory.getLogger(DirectoryAdapterImpl.class);
    private final TransactionTemplate transactionTemplate;
    protected final DirectoryManager directoryManager;
    private final RemoteDirectoryAdapter remoteDirectoryAdapter;
    private final CrowdDirectoryService crowdDirectoryService;

    @Autowired
    public DirectoryAdapterImpl(RemoteDirectoryAdapter remoteDirectoryAdapter,
                                @ComponentImport TransactionTemplate transactionTemplate,
                                @ComponentImport DirectoryManager directoryManager,
                                @ComponentImport CrowdDirectoryService crowdDirectoryService
                               ) {
        this.transactionTemplate = transactionTemplate;
        this.directoryManager = directoryManager;
        this.remoteDirectoryAdapter = remoteDirectoryAdapter;
        this.crowdDirectoryService = crowdDirectoryService;
    }

    @Override
    public Principal findUser(@Nonnull AuthenticationAttribute authenticationAttribute, @Nonnull String authenticationAttributeValue,
                              boolean fetchFromRemoteDirectory, boolean triggerUpdateOnCrowdDirectories) throws UserAuthException {
        // The lambda hands back both the found principal and any exception in one holder, because
        // the transaction callback returns a single value.
        PrincipalAndException resultFromTransaction = transactionTemplate.execute(() -> {
            List<Directory> directories = getAllDirectories();
            Principal user = null;
            // Keeps the most recent exception from any directory and is never cleared. If it is
            // set, findUser throws it after the transaction even when a later directory produced a
            // user.
            UserAuthException exceptionInTransaction = null;

            // For username lookups the event gets the requested value before any search. For other
            // attributes it is sent later with the resolved name, once a user has been found.
            if (authenticationAttribute == AuthenticationAttribute.USERNAME) {
                publishJiraBeforeUserAuthenticateEvent(authenticationAttributeValue);
            }

            for (Directory dir : directories) {
                // Inactive directories are skipped completely, including the remote fallback.
                if (!dir.isActive()) {
                    logger.debug("Skipping inactive directory {}", dir.getName());
                    continue;
                }
                long id = dir.getId();
                try {
                    // The inner try turns a local miss into a remote lookup; the miss is signalled
                    // by UserNotFoundException, either from the manager or thrown below. The outer
                    // try records any other failure for this directory and lets the loop continue
                    // to the next one.
                    try {
                        if (authenticationAttribute == AuthenticationAttribute.USERNAME) {
                            user = directoryManager.findUserByName(id, authenticationAttributeValue);
                        } else if (authenticationAttribute == AuthenticationAttribute.ADDITIONALID) {
                            // Anonymous property that names the ATTR_ADDITIONAL_ID user attribute,
                            // typed as String so it can be matched exactly against the supplied
                            // value.
                            Property<String> property =
                                    new Property<String>() {
                                        @Override
                                        public String getPropertyName() {
                                            return "ATTR_ADDITIONAL_ID";
                                        }

                                        @Override
                                        public Class<String> getPropertyType() {
                                            return String.class;
                                        }
                                    };
                            TermRestriction<String> termRestriction = new TermRestriction<String>(property,
                                    MatchMode.EXACTLY_MATCHES,
                                    authenticationAttributeValue);
                            // Requests at most two results starting at index 0. Two results are
                            // enough to tell a unique match from a duplicate: three users sharing
                            // the value still return two and raise the multiple-users error.
                            @SuppressWarnings("unchecked")
                            EntityQuery<User> eq = new UserQuery(User.class, termRestriction, 0, 2);
                            //we only allow a single user to be found
                            List<User> users = directoryManager.searchUsers(id, eq);
                            // No match is thrown as UserNotFoundException, so the catch below
                            // tries the remote directory. More than one match is a
                            // UserAuthException, which skips the remote lookup for this directory.
                            if (users == null || users.isEmpty()) {
                                throw new UserNotFoundException("User was not found locally in directory "+dir.getName()+".");
                            } else if (users.size() > 1) {
                                throw new UserAuthException("Multiple users with additionalId " + authenticationAttributeValue+" found in directory "+dir.getName()+".");
                            } else {
                                user = users.get(0);
                            }
                        } else if (authenticationAttribute == AuthenticationAttribute.EMAIL) {
                            // Uses the same two-result limit and outcomes as the additional-id
                            // search, but matches on the built-in email term key.
                            @SuppressWarnings("unchecked")
                            EntityQuery<User> eq = new UserQuery(User.class, new TermRestriction(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, authenticationAttributeValue), 0, 2);
                            //we only allow a single user to be found
                            List<User> users = directoryManager.searchUsers(id, eq);
                            if (users == null || users.isEmpty()) {
                                throw new UserNotFoundException("User was not found locally in directory "+dir.getName()+".");
                            } else if (users.size() > 1) {
                                throw new UserAuthException("Multiple users with email address " + authenticationAttributeValue+" found in directory "+dir.getName()+".");
                            } else {
                                user = users.get(0);
                            }
                        } else {
                            // Any other attribute value fails in every active directory in turn,
                            // which leaves this exception recorded and the user null.
                            throw new UserAuthException("Authentication attribute " + authenticationAttribute+" is not supported.");
                        }
                        logger.debug("Found user {} in directory {}", user.getName(), dir.getName());
                        // Default groups are assigned here only to users found by the local
                        // search, not to users returned by the remote fallback.
                        remoteDirectoryAdapter.assignDirectoryDefaultGroups(user, dir);
                    } catch (UserNotFoundException e) {
                        logger.debug("User was not found locally in {}.", dir.getName(), e);
                        // If the remote lookup returns null, user stays null and the loop moves on
                        // to the next directory.
                        user = remoteDirectoryAdapter.findRemoteUser(authenticationAttribute, authenticationAttributeValue, dir, fetchFromRemoteDirectory,
                                triggerUpdateOnCrowdDirectories);
                    }
                } catch (UserAuthException e) {
                    // A UserAuthException is kept as it is; any other exception is wrapped, so the
                    // holder needs only one exception type.
                    exceptionInTransaction = e;
                } catch (Exception e) {
                    exceptionInTransaction = new UserAuthException(e);
                }
                // The first directory that yields a user ends the search, and later directories
                // are not consulted.
                if (user != null) {
                    try {
                        // A SyncRequiredException from the update is recorded, so the caller
                        // receives that exception instead of the user, but the loop still stops
                        // here.
                        remoteDirectoryAdapter.updateRemoteUser(user.getName(), dir, fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
                    } catch (SyncRequiredException se) {
                        exceptionInTransaction = se;
                    }
                    if (authenticationAttribute != AuthenticationAttribute.USERNAME) {
                        publishJiraBeforeUserAuthenticateEvent(user.getName());
                    }
                    break;
                }
            }
            PrincipalAndException result = new PrincipalAndException();
            result.ex = exceptionInTransaction;
            result.principal = user;
            return result;
        });
        //The exception is thrown after the transaction has completed.
        if (resultFromTransaction.ex == null) {
            // A null principal without an exception means that no active directory, local or
            // remote, produced the user.
            return resultFromTransaction.principal;
        } else {
            throw resultFromTransaction.ex;
        }
    }

    @Override
    public List<Directory> getAllDirectories() {
        // findUser skips inactive directories itself, so this list is not filtered here.
        return crowdDirectoryService.findAllDirectories();
    }

    @Override
    public void publishJiraBeforeUserAuthenticateEvent(@NotNull String username) {
        // Intentionally empty
    }

    /**
     * Non-static holder for the transaction's two results; its fields are written once inside the
     * lambda and read after the lambda returns.
     */
    private class PrincipalAndException {
        public Principal principal;
        public UserAuthException ex;

    }
}

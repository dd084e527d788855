/*
 * Resolves a principal from the request's username through the DirectoryAdapter, passing the
 * configuration's remote-fetch and Crowd-sync flags, and wraps the result in a
 * PrincipalAndModified.
 */
package de.priritor.atlasauth.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;

import java.security.Principal;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provide a principal for a given username by looking it up in the application's directories.
 */
@JiraComponent
@ConfluenceComponent
@BambooComponent
public class PrincipalProviderImpl implements PrincipalProvider {
    private final DirectoryAdapter directoryAdapter;

    @Autowired
    public PrincipalProviderImpl(DirectoryAdapter directoryAdapter) {
        this.directoryAdapter = directoryAdapter;
    }

    @Nonnull
    @Override
    public PrincipalAndModified providePrincipal(@Nonnull AuthenticationInformation authenticationInformation,
                                                 @Nonnull AuthenticationConfiguration authenticationConfiguration) throws UserAuthException {
        // Always searches by USERNAME. A null result, meaning no user was found, is passed through
        // unchanged. A UserAuthException from the lookup propagates to the caller, and
        // injectAuthentication turns it into an ERROR result.
        Principal principal = directoryAdapter
                .findUser(
                        AuthenticationAttribute.USERNAME,
                        authenticationInformation.getUsername(),
                        authenticationConfiguration.isFetchFromRemoteDirectory(),
                        authenticationConfiguration.isTriggerUpdateOnCrowdDirectories()
                );
        // This provider never sets the modified-and-active flag, and a null principal is wrapped
        // the same way as a found one.
        return new PrincipalAndModified(principal, false);
    }
}

package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;

import javax.annotation.Nonnull;

/**
 * Find a principal for a user associated with authenticationInformation and associated with the {@link AuthenticationConfiguration}.
 */
public interface PrincipalProvider {
    /**
     * Find a principal associated with authenticationInformation, taking into account the
     * {@link AuthenticationConfiguration}.
     * @param authenticationInformation the object containing the information about the authentication 
     * @param authenticationConfiguration the configuration used for the lookup
     * @return the principal (maybe null) and whether the user was modified and is active
     */
    @Nonnull
    PrincipalAndModified providePrincipal(@Nonnull AuthenticationInformation authenticationInformation,
                                          @Nonnull AuthenticationConfiguration authenticationConfiguration) throws UserAuthException;
}

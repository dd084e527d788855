/*
 * Holds one authentication attempt's result in five final fields that are set once in the
 * constructor and returned unchanged by the getters. The constructor is package-private, so only
 * code in this package creates instances. Outcome and authentication information are marked
 * non-null. Userid and message may be null: injectAuthentication reports a missing user without a
 * userid and a success without a message.
 */
package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;

import javax.annotation.Nonnull;

public class AuthenticationResultImpl implements AuthenticationResult {
    private final String message;
    private final Outcome outcome;
    private final boolean responseCommitted;
    private final String userid;
    private final AuthenticationInformation authenticationInformation;


    AuthenticationResultImpl(@Nonnull AuthenticationInformation authenticationInformation, @Nonnull Outcome outcome, String userid, String message, boolean responseCommitted) {
        this.userid = userid;
        this.message = message;
        this.outcome = outcome;
        this.responseCommitted = responseCommitted;
        this.authenticationInformation = authenticationInformation;
    }


    @Nonnull
    @Override
    public Outcome getOutcome() {
        return outcome;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isResponseCommitted() {
        return responseCommitted;
    }

    @Override
    public String getUserid() {
        return userid;
    }

    @Override
    public AuthenticationInformation getAuthenticationInformation() {
        return authenticationInformation;
    }
}

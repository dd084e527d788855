/*
 * Unchecked exception for failures while hooking into the application's login system, so hook
 * methods can throw it without callers declaring it. The cause-only constructor reuses the cause's
 * message.
 */
package de.priritor.atlasauth.impl;

import javax.annotation.Nonnull;

/**
 * An Exception during hooking up to the authentication system
 */
public class AuthenticatorHookException extends RuntimeException{
    private static final long serialVersionUID = 1L;

    public AuthenticatorHookException(@Nonnull String message) {
        super(message);
    }

    public AuthenticatorHookException(@Nonnull Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public AuthenticatorHookException(@Nonnull String message, @Nonnull Throwable cause) {
        super(message, cause);
    }

}

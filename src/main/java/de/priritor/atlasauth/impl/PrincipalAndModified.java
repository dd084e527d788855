package de.priritor.atlasauth.impl;

import java.security.Principal;

import javax.annotation.Nullable;

/**
 * A pair of a (maybe null) Principal and a flag telling whether the user was modified and is active.
 */
public class PrincipalAndModified {
    private final Principal principal;
    private final boolean modifiedAndActive;

    /**
     * principal is null when no user was found. The flag joins two conditions, so false does not
     * tell which one failed.
     */
    public PrincipalAndModified(@Nullable Principal principal, boolean modifiedAndActive) {
        this.principal = principal;
        this.modifiedAndActive = modifiedAndActive;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public boolean isModifiedAndActive() {
        return modifiedAndActive;
    }
}

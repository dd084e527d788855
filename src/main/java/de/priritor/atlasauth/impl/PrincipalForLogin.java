package de.priritor.atlasauth.impl;

import java.security.Principal;

import javax.annotation.Nonnull;

/**
 * A holder class for a principal containing only the name.
 */
public class PrincipalForLogin implements Principal {

    private final String name;

    /**
     * Holds only the name; equals and hashCode come from Object, so two instances with the same
     * name are not equal.
     */
    public PrincipalForLogin(@Nonnull String name) {
        this.name = name;
    }

    @Nonnull
    @Override
    public String getName() {
        return name;
    }
}

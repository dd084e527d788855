/*
 * Checked exception for authentication failures; the cause-only constructor reuses the cause's
 * message as its own message.
 */
package de.priritor.atlasauth.impl;

import javax.annotation.Nonnull;

public class UserAuthException extends Exception {

  public UserAuthException(@Nonnull String message, @Nonnull Throwable cause) {
    super(message, cause);
  }

  public UserAuthException(@Nonnull String message) {
    super(message);
  }

  public UserAuthException(@Nonnull Throwable cause) {
    super(cause.getMessage(), cause);
  }

}

/*
 * Checked exception with a fixed message, raised when the remote user cannot be updated and must
 * wait for the next directory synchronization.
 */
package de.priritor.atlasauth.impl;

class SyncRequiredException extends UserAuthException {

	private static final String MESSAGE = "Updating the remote user is not supported with your application version. The user is not available for login until the next directory synchronization. See https://wiki.vendor.example/go/ssso/updateRemoteDirectory for more details"; // $NON-NLS-0$

	SyncRequiredException() {
		super(MESSAGE);
	}

}

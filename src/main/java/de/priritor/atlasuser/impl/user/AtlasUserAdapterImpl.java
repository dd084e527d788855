/*
 * Finds users by name across the DirectoryManager's directories and stores attribute values on the
 * user it finds. update first resolves the reference through readFirstUniqueUser. It then writes
 * each attribute as a one-element set to the directory and name that lookup returned, and hands
 * back that lookup's result instead of reading the user again.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * AtlasUserAdapter over the application's DirectoryManager. Users are found by name (ATTR_NAME).
 *
 */
@BambooComponent
public class AtlasUserAdapterImpl implements AtlasUserAdapter {

	/** Finds the user by its username */
	public static final String ATTR_NAME = "ATTR_NAME";

	private final DirectoryManager directoryManager;

	@Autowired
	public AtlasUserAdapterImpl(@BambooImport DirectoryManager directoryManager) {
		this.directoryManager = directoryManager;
	}

	@Override
	public AtlasUserResult readFirstUniqueUser(AtlasUserReference reference) {
		// Any other attribute, including null, fails here before a single directory is read.
		if (!ATTR_NAME.equals(reference.getAttribute())) {
			return AtlasUserResult.failure("Attribute " + reference.getAttribute() + " is not supported");
		}
		List<Directory> directories = directoryManager.findAllDirectories();
		// Directories are tried in the order findAllDirectories returns them, and the first one
		// that finds the name wins. With a concrete id, only that directory is tried: for
		// reference id 2 and directories 1, 2, 3, only 2 is searched.
		for (Directory directory : directories) {
			if (reference.getDirectoryId() != AtlasUserReference.ALL_DIRECTORIES
					&& reference.getDirectoryId() != directory.getId()) {
				continue;
			}
			try {
				User user = directoryManager.findUserByName(directory.getId(), reference.getValue());
				// The returned reference holds the concrete directory id instead of -1, and the
				// name as the directory stores it, so update writes to exactly that user.
				return AtlasUserResult.success(AtlasUser.builder().findBy(ATTR_NAME, user.getName())
						.in(directory.getId()).build());
			} catch (UserNotFoundException e) {
				// try the next directory
			}
		}
		// This failure is also reached when a concrete directory id matches no directory at all.
		return AtlasUserResult.failure("User " + reference.getValue() + " was not found");
	}

	@Override
	public AtlasUserResult update(AtlasUser user) {
		AtlasUserResult found = readFirstUniqueUser(user.getReference());
		if (!found.isSuccess()) {
			return found;
		}
		AtlasUserReference foundReference = found.getResultingUser().get().getReference();
		Map<String, Set<String>> attributes = new LinkedHashMap<>();
		// The DirectoryManager takes a set of values per attribute, so each single value is
		// wrapped in a one-element set.
		user.getAttributes().forEach((key, value) -> attributes.put(key, Collections.singleton(value)));
		try {
			directoryManager.storeUserAttributes(foundReference.getDirectoryId(), foundReference.getValue(), attributes);
		} catch (UserNotFoundException e) {
			return AtlasUserResult.failure(e.getMessage());
		}
		// The result is the user as read before the store, whose attribute map is empty, not the
		// values just written.
		return found;
	}

}

/*
 * Holds a user for the user adapter: a reference telling how to find the user, plus an ordered set
 * of attribute values to store. It is built through a fluent Builder whose findBy, in and with
 * calls may come in any order before build.
 */
package de.priritor.atlasuser.api.user;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user of the application's directories: its reference and the attribute values to write.
 *
 */
public final class AtlasUser {

	private final AtlasUserReference reference;
	private final Map<String, String> attributes;

	private AtlasUser(AtlasUserReference reference, Map<String, String> attributes) {
		this.reference = reference;
		// The copy keeps insertion order and separates the user from the builder, so later with
		// calls on the same builder do not change a user already built. The wrapper makes
		// getAttributes read-only.
		this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
	}

	public static Builder builder() {
		return new Builder();
	}

	public AtlasUserReference getReference() {
		return reference;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Builder for AtlasUser
	 *
	 */
	public static final class Builder {

		private String attribute;
		private String value;
		/**
		 * Unless in is called, the reference covers every directory, which is what -1 means.
		 */
		private long directoryId = AtlasUserReference.ALL_DIRECTORIES;
		private final Map<String, String> attributes = new LinkedHashMap<>();

		private Builder() {
		}

		public Builder findBy(String attribute, String value) {
			this.attribute = attribute;
			this.value = value;
			return this;
		}

		public Builder in(long directoryId) {
			this.directoryId = directoryId;
			return this;
		}

		public Builder with(String key, String value) {
			// Calling with again on the same key replaces the value but keeps the key's original
			// position.
			attributes.put(key, value);
			return this;
		}

		public AtlasUser build() {
			// Without findBy, the attribute and value are null, and AtlasUserAdapterImpl rejects
			// such a reference as an unsupported attribute.
			return new AtlasUser(AtlasUserReference.create(attribute, value, directoryId), attributes);
		}
	}

}

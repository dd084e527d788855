package de.priritor.atlasuser.api.user;

/**
 * Points at a user: the attribute to find it by, the value of that attribute and the directory,
 * where -1 means every directory in their order.
 *
 */
public final class AtlasUserReference {

	/** Directory id that stands for every directory */
	public static final long ALL_DIRECTORIES = -1L;

	private final String attribute;
	private final String value;
	private final long directoryId;

	private AtlasUserReference(String attribute, String value, long directoryId) {
		this.attribute = attribute;
		this.value = value;
		this.directoryId = directoryId;
	}

	public static AtlasUserReference create(String attribute, String value, long directoryId) {
		return new AtlasUserReference(attribute, value, directoryId);
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

	public long getDirectoryId() {
		return directoryId;
	}

}

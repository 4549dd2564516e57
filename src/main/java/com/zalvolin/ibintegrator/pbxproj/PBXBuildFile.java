package com.zalvolin.ibintegrator.pbxproj;

/**
 * Represents a build file.
 */
public final class PBXBuildFile extends PBXObject {

	private static String isaName = "PBXBuildFile";

	protected PBXBuildFile(PBXRoot root) {
		super(root);
	}

	protected PBXBuildFile(PBXRoot root, String id) {
		super(root, id);
	}

	protected final String typeName() {
		return isaName;
	}

	/**
	 * Get the target file reference that this build file refers to.
	 */
	public final PBXFileReference getFileRef() {
		String ref = getProperty("fileRef");
		if (ref == null) {
			return null;
		}
		// The cast fails with ClassCastException if the id names an object of another isa; an id
		// absent from the objects table gives null.
		return (PBXFileReference) root.createObject(ref);
	}

	/**
	 * Set the target file reference that this build file refers to.
	 */
	public final void setFileRef(PBXFileReference ref) {
		// Passing null removes the fileRef property instead of storing a null value.
		setProperty("fileRef", ref != null ? ref.getId() : null);
	}

	@Override
	public final String describe(boolean multiline) {
		// Prints the raw fileRef id rather than resolving it, so a dangling reference still
		// describes.
		return String.format(isaName + "{id = %s, fileRef = %s}", getId(), getProperty("fileRef"));
	}
}

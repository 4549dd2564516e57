/*
 * Wraps one file entry of the project's objects dictionary, exposing its name, path, sourceTree
 * and file-type keys as strings read and written directly in the shared backing dictionary.
 */
package com.zalvolin.ibintegrator.pbxproj;

/**
 * Represents a file reference. Could be a source file or other resource.
 */
public final class PBXFileReference extends PBXObject {

	private static String isaName = "PBXFileReference";

	/**
	 * Registers a fresh entry under a newly generated id, with isa set from typeName.
	 */
	protected PBXFileReference(PBXRoot root) {
		super(root);
	}

	/**
	 * Wraps the entry already stored under id; no new entry is created.
	 */
	protected PBXFileReference(PBXRoot root, String id) {
		super(root, id);
	}

	protected final String typeName() {
		return isaName;
	}

	/**
	 * Get the name of the file.
	 */
	public final String getName() {
		return getProperty("name");
	}

	/**
	 * Set the name of the file.
	 */
	public final void setName(String name) {
		// Passing null removes the key instead of storing a value.
		setProperty("name", name);
	}

	public final String getPath() {
		return getProperty("path");
	}

	public final void setPath(String path) {
		setProperty("path", path);
	}

	private String getSourceTree() {
		return getProperty("sourceTree");
	}

	private void setSourceTree(String sourceTree) {
		setProperty("sourceTree", sourceTree);
	}

	private String getLastKnownFileType() {
		return getProperty("lastKnownFileType");
	}

	public final void setLastKnownFileType(String type) {
		setProperty("lastKnownFileType", type);
	}

	private String getExplicitFileType() {
		return getProperty("explicitFileType");
	}

	public final void setExplicitFileType(String type) {
		setProperty("explicitFileType", type);
	}

	@Override
	public final String describe(boolean multiline) {
		// Keys that are not set print as null, because getProperty returns null for absent
		// properties.
		return String.format(isaName
				+ "{id = %s, name = %s, path = %s, sourceTree = %s, lastKnownFileType = %s, explicitFileType = %s}",
				getId(), getProperty("name"), getProperty("path"), getProperty("sourceTree"),
				getProperty("lastKnownFileType"), getProperty("explicitFileType"));
	}
}

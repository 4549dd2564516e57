/*
 * Wraps the project entry of a loaded file, resolving its mainGroup id through the root into a
 * group object.
 */
package com.zalvolin.ibintegrator.pbxproj;

/**
 * Represents a project.
 */
public final class PBXProject extends PBXObject {

    private static String isaName = "PBXProject";

    protected PBXProject(PBXRoot root, String id) {
	super(root, id);
    }

    @Override
    protected final String typeName() {
	return isaName;
    }

    /**
     * Get the main group associated to this project.
     */
    public final PBXGroup getMainGroup() {
	// This is null when mainGroup is absent or unknown, because createObject returns null in both
	// cases.
	return (PBXGroup) root.createObject(getProperty("mainGroup"));
    }

    @Override
    public final String describe(boolean multiline) {
	return String.format(isaName + "{id = %s, mainGroup = %s}", getId(), getMainGroup().getId());
    }
}

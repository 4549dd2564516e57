package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.TreeMap;

/**
 * Represents a configuration in the project file.
 */
public final class XCBuildConfiguration extends PBXObject {

    private static String isaName = "XCBuildConfiguration";

    protected XCBuildConfiguration(PBXRoot root, String id) {
	super(root, id);
    }

    protected final String typeName() {
	return isaName;
    }

    private String getName() {
	return getProperty("name");
    }

    private void setName(String name) {
	setProperty("name", name);
    }

    /**
     * Get the build settings of this instance. If there are no build settings, this method returns an
     * empty dictionary.
     */
    public final NSDictionary getBuildSettings() {
	NSDictionary d = (NSDictionary) properties.get("buildSettings");
	if (d == null) {
	    // The returned empty dictionary is not stored, so changes to it are lost; call
	    // setBuildSettings to keep them.
	    return new NSDictionary();
	} else {
	    return d;
	}
    }

    /**
     * Set the build settings of this instance. If null is passed as an argument, then the build setting block is
     * removed.
     */
    public final void setBuildSettings(NSDictionary dict) {
	if (dict == null) {
	    properties.remove("buildSettings");
	} else {
	    // Stores the given dictionary itself, so later changes to it show up in the project.
	    properties.put("buildSettings", dict);
	}
    }

    @Override
    public final String describe(boolean multiline) {
	return String.format(
		"XCBuildConfiguration{id = %s, name = %s, buildSettings = %s}",
		getId(),
		getProperty("name"),
		new TreeMap<String, NSObject>(getBuildSettings()));
    }
}

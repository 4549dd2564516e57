package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a sources build phase.
 */
public final class PBXSourcesBuildPhase extends PBXObject {

	private static String isaName = "PBXSourcesBuildPhase";

	protected PBXSourcesBuildPhase(PBXRoot root, String id) {
		super(root, id);
	}

	protected final String typeName() {
		return isaName;
	}

	private List<PBXBuildFile> getFiles() {
		List<PBXBuildFile> files = new ArrayList<>();
		NSArray array = (NSArray) properties.get("files");
		if (array != null) {
			for (int i = 0; i < array.count(); i++) {
				// An entry not resolving to a PBXBuildFile throws ClassCastException; a missing id
				// adds null.
				String id = array.objectAtIndex(i).toString();
				files.add((PBXBuildFile) root.createObject(id));
			}
		}
		return files;
	}

	/**
	 * Add the specified file to the build phase, if it is not already in the phase.
	 */
	public final void addFile(PBXBuildFile file) {
		// The set drops duplicate ids, relying on NSString equality, but also loses the previous
		// order of the files array.
		Set<NSObject> files = new HashSet<>();
		NSArray array = (NSArray) properties.get("files");
		if (array != null) {
			files.addAll(Arrays.asList(array.getArray()));
		}
		files.add(new NSString(file.getId()));
		// A new array replaces the property, so the order in the written file follows the set's
		// iteration order.
		properties.put("files", new NSArray(files.toArray(new NSObject[files.size()])));
	}

	/**
	 * Remove the specified file from the build phase, if it is there. If it is not in the build phase then nothing happens.
	 */
	public final void removeFile(PBXBuildFile file) {
		NSArray array = (NSArray) properties.get("files");
		if (array != null) {
			// Removes only the first match, though addFile never creates duplicates.
			int index = array.indexOfObject(new NSString(file.getId()));
			if (index != -1) {
				array.remove(index);
			}
		}
	}

	@Override
	public final String describe(boolean multiline) {
		List<String> files = new ArrayList<>();
		for (PBXObject obj : getFiles()) {
			files.add(obj.getId());
		}
		return String.format("PBXSourcesBuildPhase{id = %s, files = %s}", getId(), files);
	}

}

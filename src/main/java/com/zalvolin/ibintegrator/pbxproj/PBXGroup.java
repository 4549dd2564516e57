package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a group.
 */
public class PBXGroup extends PBXObject {

	private static String isaName = "PBXGroup";

	protected PBXGroup(PBXRoot root) {
		super(root);
		// Only newly created groups get an empty children array; groups loaded by id keep whatever
		// the file holds, which may be no array at all.
		properties.put("children", new NSArray());
	}

	protected PBXGroup(PBXRoot root, String id) {
		super(root, id);
	}

	protected String typeName() {
		return isaName;
	}

	/**
	 * Get the name of the group.
	 */
	public final String getName() {
		return getProperty("name");
	}

	/**
	 * Set the name of this group.
	 */
	public final void setName(String name) {
		setProperty("name", name);
	}

	public final String getPath() {
		return getProperty("path");
	}

	private void setPath(String path) {
		setProperty("path", path);
	}

	private String getSourceTree() {
		return getProperty("sourceTree");
	}

	/**
	 * Set the source root of this group. For instance BUILD_PRODUCTS_DIR etc.
	 * Set to null for relative to current group.
	 */
	public final void setSourceTree(String sourceTree) {
		setProperty("sourceTree", sourceTree);
	}

	/**
	 * Get the list of children. These could be of any kind, including groups.
	 */
	public final List<PBXObject> getChildren() {
		List<PBXObject> children = new ArrayList<>();

		// The array holds id strings; each is resolved to a fresh wrapper, and an id missing from
		// the objects table adds null to the list.
		NSArray array = (NSArray) properties.get("children");
		if (array != null) {
			for (int i = 0; i < array.count(); i++) {
				String objectId = array.objectAtIndex(i).toString();
				PBXObject object = root.createObject(objectId);
				children.add(object);
			}
		}
		return children;
	}

	/**
	 * Sort the children of this group with the specified comparator.
	 */
	public final void sortChildren(Comparator c) {
		NSArray children = (NSArray) properties.get("children");
		// Sorts a copy and replaces the property, so the comparator sees resolved objects while
		// only the ids are reordered. A group with no children array throws NullPointerException
		// here.
		NSObject[] sorted = children.getArray();
		Arrays.sort(sorted, new ChildComparator(this, c));
		properties.put("children", new NSArray(sorted));
	}

	/**
	 * Add the specified child. This method does not worry about any group
	 * adjustment. Do set the name/path/sourcetree properly yourself.
	 */
	public final void addChild(PBXObject newChild) {
		List<NSObject> children = new ArrayList<>();
		NSArray array = (NSArray) properties.get("children");
		if (array != null) {
			children.addAll(Arrays.asList(array.getArray()));
		}
		// Duplicates are not checked, so adding the same child twice lists its id twice.
		children.add(new NSString(newChild.getId()));
		// A new array replaces the old one, so callers holding the previous NSArray do not see the
		// added child.
		properties.put("children", new NSArray(children.toArray(new NSObject[children.size()])));
	}

	/**
	 * Remove the specified child.
	 */
	public final void removeChild(PBXObject child) {
		NSArray array = (NSArray) properties.get("children");
		if (array != null) {
			// Matches by id string and removes only the first occurrence of a duplicate.
			int index = array.indexOfObject(new NSString(child.getId()));
			if (index != -1) {
				array.remove(index);
			}
		}
	}

	@Override
	public final String describe(boolean multiline) {
		List<String> childIds = new ArrayList<>();
		// A child id with no object yields null here and the describe call throws
		// NullPointerException.
		for (PBXObject child : getChildren()) {
			childIds.add(child.getId());
		}
		return String.format(
				typeName() + "{id = %s, name = %s, path = %s, sourceTree = %s, children = %s}",
				getId(), getProperty("name"), getProperty("path"), getProperty("sourceTree"), childIds);
	}

}

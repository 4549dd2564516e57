package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the root of a PBX project file. It also acts as an
 * object factory for the various PBXObject subclass members.
 */
public final class PBXRoot extends PBXObject {

	private NSDictionary plist;
	protected final NSDictionary objects;

	public PBXRoot(NSDictionary plist) {
		// The superclass constructor stores the plist as this object's properties, so rootObject
		// is read from the top-level dictionary.
		super(plist);
		this.plist = Objects.requireNonNull(plist);
		// Later lookups assume the plist has an objects dictionary; without one every lookup
		// throws NullPointerException.
		this.objects = (NSDictionary) plist.get("objects");
	}

	public final NSDictionary getPlist() {
		return plist;
	}

	public final PBXGroup createGroup() {
		return new PBXGroup(this);
	}

	public final PBXVariantGroup createVariantGroup() {
		return new PBXVariantGroup(this);
	}

	public final PBXBuildFile createBuildFile() {
		return new PBXBuildFile(this);
	}

	public final PBXFileReference createFileReference() {
		return new PBXFileReference(this);
	}

	/**
	 * Get the root project referred to by this PBXRoot instance.
	 */
	public final PBXProject getRootProject() {
		return (PBXProject) createObject(getProperty("rootObject"));
	}

	private List<PBXObject> getAllObjects() {
		List<PBXObject> objectList = new ArrayList<>();
		for (String objectId : objects.allKeys()) {
			// Each call builds new wrappers; none are cached.
			objectList.add(createObject(objectId));
		}
		return objectList;
	}

	/**
	 * Finds all objects in this PBXRoot that has the specified isa string,
	 * without the need to cast to the specific PBX-type.
	 */
	public final List<PBXObject> findByIsa(String isa) {
		List<PBXObject> matched = new ArrayList<>();
		for (String objectId : objects.allKeys()) {
			NSObject obj = objects.get(objectId);
			if (obj instanceof NSDictionary) {
				NSDictionary dict = (NSDictionary) obj;
				NSObject entryIsa = dict.get("isa");
				if (entryIsa == null) {
					continue;
				}
				// Objects without an isa are skipped rather than failing as they would in
				// createObject.
				if (isa.equals(entryIsa.toString())) {
					matched.add(createObject(objectId));
				}
			}
		}
		return matched;
	}

	/**
	 * Gets the object with the specified id. If no object with the specified id
	 * exists, a null value is returned.
	 */
	public final PBXObject getObjectById(String id) {
		return createObject(id);
	}

	/**
	 * Finds the first object that has the specified isa type.
	 */
	public final PBXObject findFirstByIsa(String isa) {
		List<PBXObject> found = findByIsa(isa);
		if (found.isEmpty()) {
			return null;
		}
		return found.get(0);
	}

	/**
	 * Removes the object with the specified id, if no such object exists then
	 * nothing is done.
	 */
	public final void removeById(String id) {
		PBXObject object = createObject(id);
		if (object != null) {
			removeObject(object);
		}
	}

	public final void removeObject(PBXObject object) {

		// Makes removing an id that is already gone a no-op.
		if (createObject(object.getId()) == null) {
			return;
		}

		PBXGroup parent = object.findParentGroup();
		// A group with no parent is taken to be the main group, which must not be removed.
		if ((object instanceof PBXGroup) && parent == null) {
			throw new IllegalArgumentException("Cannot remove the root group");
		}
		if (parent != null) {
			parent.removeChild(object);
		}
		// Only the object itself goes; its own children and any build files referring to it stay
		// in the table.
		objects.remove(object.getId());
	}

	/**
	 * Creates a PBXObject from the specified id, or null if such a PBXObject
	 * does not exist.
	 */
	protected final PBXObject createObject(String id) {
		if (id == null) {
			return null;
		}
		NSDictionary dict = (NSDictionary) objects.get(id);
		if (dict == null) {
			return null;
		}
		// An entry lacking isa throws NullPointerException here; unlisted isa values become
		// PBXUnknown, so new types must be added to this switch.
		switch (dict.get("isa").toString()) {
		case "PBXProject":
			return new PBXProject(this, id);
		case "PBXGroup":
			return new PBXGroup(this, id);
		case "PBXVariantGroup":
			return new PBXVariantGroup(this, id);
		case "PBXFileReference":
			return new PBXFileReference(this, id);
		case "PBXBuildFile":
			return new PBXBuildFile(this, id);
		case "PBXSourcesBuildPhase":
			return new PBXSourcesBuildPhase(this, id);
		case "XCBuildConfiguration":
			return new XCBuildConfiguration(this, id);
		default:
			return new PBXUnknown(this, id);
		}
	}

	@Override
	public final String describe(boolean multiline) {
		// Sorted by description text so the output is stable regardless of dictionary order.
		TreeSet<String> set = new TreeSet<>();
		for (PBXObject object : getAllObjects()) {
			set.add(object.toString());
		}
		return String.format("PBXRoot{\n  rootObject = %s,\n  objects = [\n    %s\n  ]\n}",
				getRootProject().getId(), StringUtils.join(set, ",\n    "));
	}
}

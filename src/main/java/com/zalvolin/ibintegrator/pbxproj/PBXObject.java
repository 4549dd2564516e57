package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a PBXObject. This is the root type of all objects that are found
 * in a PBXRoot.
 */
public abstract class PBXObject {

	/**
	 * The id of this entry.
	 */
	protected final String id;
	/**
	 * The PBXRoot this PBXObject "belongs" to.
	 */
	protected final PBXRoot root;
	/**
	 * The backing store for all the properties.
	 */
	protected final NSDictionary properties;

	/**
	 * Shared by every root, so ids are drawn from one generator across all projects in the
	 * process.
	 */
	private static IdGenerator idGenerator = new IdGenerator();

	/**
	 * Constructs a new instance. This method is special in that it must ONLY be
	 * called from the PBXRoot class.
	 * 
	 * @param properties
	 *            the properties map of the root object to wrap
	 * @throws Error
	 *             if this object is not a PBXRoot
	 */
	protected PBXObject(NSDictionary properties) {
		// Runs before the PBXRoot constructor body, so root fields such as objects are still unset
		// at this point.
		if (!(this instanceof PBXRoot)) {
			throw new Error("this must be a PBXRoot");
		}
		root = (PBXRoot) this;
		id = "root";
		this.properties = properties;
	}

	/**
	 * Constructs a new instance. Creates a new backing dictionary and id.
	 */
	protected PBXObject(PBXRoot root) {
		this.root = Objects.requireNonNull(root, "root");
		this.id = idGenerator.generateId();
		this.properties = new NSDictionary();
		// typeName() is called from the constructor, so subclasses must return a constant that
		// needs no instance state; PBXUnknown throws here and so cannot be created new.
		properties.put("isa", typeName());
		// The new dictionary is registered before the subclass constructor runs, so the object is
		// in the table even if later setup fails.
		root.objects.put(id, properties);
	}

	/**
	 * Constructs a new instance using an existing id and properties from a
	 * PBXRoot object.
	 * 
	 * @throws NullPointerException
	 *             if either of the arguments are null
	 */
	protected PBXObject(PBXRoot root, String id) {
		this.root = Objects.requireNonNull(root, "root");
		this.id = Objects.requireNonNull(id, "id");
		// Wraps the live dictionary, so all wrappers for one id share and edit the same
		// properties; an unknown id leaves properties null.
		this.properties = (NSDictionary) root.objects.get(id);
	}

	/**
	 * Get the name of this PBXObject type. This name is used to match against
	 * the isa property.
	 */
	protected String typeName() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the id of this entry.
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Gets the full path of this object, built from the paths of its parent
	 * groups.
	 */
	public final String getFullPath() {
		String sourceTree = getProperty("sourceTree");
		String path = getProperty("path");
		// An absolute path stops the recursion; any other sourceTree is joined onto the parent
		// group's path.
		if ("<absolute>".equals(sourceTree)) {
			return path;
		}
		PBXGroup parent = findParentGroup();
		// The main group has no parent, so an object above no "<absolute>" ancestor resolves to
		// null.
		if (parent == null) {
			return null;
		}

		String parentPath = parent.getFullPath();
		if (parentPath != null && path != null) {
			return parentPath + "/" + path;
		}
		// A group without a path contributes nothing, so its children are joined onto the
		// grandparent's path.
		return parentPath;
	}

	/**
	 * Finds the PBXGroup that this object belongs to.
	 */
	public final PBXGroup findParentGroup() {
		// Scans every object in the table on each call, so getFullPath costs one full scan per
		// level of nesting.
		for (Map.Entry<String, NSObject> object : root.objects.entrySet()) {
			String uuid = object.getKey();
			NSDictionary dict;
			if (object.getValue() instanceof NSDictionary) {
				dict = (NSDictionary) object.getValue();
			} else {
				continue;
			}
			NSObject isa = dict.get("isa");
			if (isa == null) {
				continue;
			}
			if (!"PBXGroup".equals(isa.toString()) && !"PBXVariantGroup".equals(isa.toString())) {
				continue;
			}

			PBXGroup group = (PBXGroup) root.createObject(uuid);
			List<PBXObject> children = group.getChildren();
			// Works because equals compares class and id, so a fresh wrapper matches this one.
			if (children.contains(this)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Gets the string value of a property in this object.
	 */
	public final String getProperty(String property) {
		NSObject o = properties.get(property);
		if (o == null) {
			return null;
		}
		return o.toString();
	}

	/**
	 * Sets the string value of a property in this object.
	 * 
	 * @param value
	 *            if the value is null, then the property is removed from the
	 *            object instead
	 */
	public final void setProperty(String property, String value) {
		if (value == null) {
			properties.remove(property);
		} else {
			// Stored as an NSString, so getProperty returns the same text back.
			properties.put(property, value);
		}
	}

	/**
	 * Gives a description of this object. If multiline is true then the string
	 * will be multiline, if false then it will be only one line.
	 */
	public abstract String describe(boolean multiline);

	public String toString() {
		return describe(false);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PBXObject other = (PBXObject) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

}

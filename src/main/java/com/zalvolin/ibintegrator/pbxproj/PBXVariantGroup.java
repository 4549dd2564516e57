/*
 * A group whose entries carry the isa PBXVariantGroup; it inherits all child handling from
 * PBXGroup unchanged.
 */
package com.zalvolin.ibintegrator.pbxproj;

/**
 * Represents a variant group.
 */
public final class PBXVariantGroup extends PBXGroup {

	private static String isaName = "PBXVariantGroup";

	protected PBXVariantGroup(PBXRoot root) {
		super(root);
	}

	protected PBXVariantGroup(PBXRoot root, String id) {
		super(root, id);
	}

	protected final String typeName() {
		return isaName;
	}
}

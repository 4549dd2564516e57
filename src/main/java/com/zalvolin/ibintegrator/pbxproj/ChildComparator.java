package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSObject;

import java.util.Comparator;

/**
 * This class is a utility class that is used to wrap an given group comparator
 * and provide PBXObject to it.
 */
final class ChildComparator implements Comparator {

	private PBXGroup group;
	private Comparator comparator;

	ChildComparator(PBXGroup group, Comparator c) {
		this.group = group;
		this.comparator = c;
	}

	private int compareObjects(NSObject o1, NSObject o2) {
		String uuid1 = o1.toString();
		String uuid2 = o2.toString();

		// Each comparison resolves both ids again, so an n-element sort builds about 2·n·log n
		// wrapper objects; ids that do not resolve reach the comparator as null.
		return comparator.compare(group.root.createObject(uuid1), group.root.createObject(uuid2));
	}

	public final int compare(Object o1, Object o2) {
		return compareObjects((NSObject) o1, (NSObject) o2);
	}

}

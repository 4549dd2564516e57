/*
 * Loads examples/project.pbxproj through the dd-plist parser into a fresh PBXRoot before each
 * test. The tests check navigation by group, creation of file references and build files, a
 * write-and-reparse round trip, full path resolution, object removal, child sorting and duplicate
 * handling in a build phase.
 */
package com.zalvolin.ibintegrator.pbxproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PBXRootTest {

	private PBXRoot root;

	@Before
	public void loadSample() throws Exception {
		root = new PBXRoot((NSDictionary) PropertyListParser.parse(new File("examples/project.pbxproj")));
	}

	/**
	 * Object ids in the sample share one fixed prefix and differ only in this two-character
	 * suffix.
	 */
	private PBXObject object(String suffix) {
		return root.getObjectById("0F00000000000000000000" + suffix);
	}

	/**
	 * Collects each child's name property in child order.
	 */
	private static List<String> names(PBXGroup group) {
		List<String> names = new ArrayList<>();
		for (PBXObject child : group.getChildren()) {
			names.add(child.getProperty("name"));
		}
		return names;
	}

	@Test
	public void loadsNavigatesAndEditsAProject() throws Exception {
		PBXGroup mainGroup = root.getRootProject().getMainGroup();
		// In the sample the App group is the main group's first child, and Sources is App's first
		// child.
		PBXGroup app = (PBXGroup) mainGroup.getChildren().get(0);
		assertEquals("App", app.getName());
		PBXGroup sources = (PBXGroup) app.getChildren().get(0);

		PBXFileReference file = root.createFileReference();
		file.setName("Added.m");
		file.setPath("Added.m");
		sources.addChild(file);
		PBXBuildFile buildFile = root.createBuildFile();
		buildFile.setFileRef(file);
		PBXSourcesBuildPhase phase = (PBXSourcesBuildPhase) root.findFirstByIsa("PBXSourcesBuildPhase");
		phase.addFile(buildFile);
		// New objects get ids of 24 upper-case hex digits.
		assertTrue(file.getId().matches("[0-9A-F]{24}"));
		assertEquals("/opt/app/Sources/Added.m", file.getFullPath());

		// Writes the edited plist as an ASCII property list and parses it into a second root, so
		// the checks below see only what survived serialisation.
		PBXRoot written = new PBXRoot((NSDictionary) PropertyListParser.parse(
				root.getPlist().toASCIIPropertyList().getBytes("UTF-8")));
		PBXBuildFile read = (PBXBuildFile) written.getObjectById(buildFile.getId());
		assertEquals("Added.m", read.getFileRef().getName());
		assertTrue(written.getObjectById(phase.getId()).toString().contains(buildFile.getId()));
		// The parent found in the reparsed root must equal the Sources group of the original root.
		assertEquals(sources, read.getFileRef().findParentGroup());
	}

	@Test
	public void fullPathFollowsGroupsWithAndWithoutPathUpToAnAbsoluteTree() {
		assertEquals("/opt/app/Sources/main.m", object("04").getFullPath());
		// The variant group has no path, so its child is joined onto the App group's path.
		assertEquals("/opt/app/Base.lproj/Main.storyboard", object("06").getFullPath());
		assertEquals("/opt/app/Info.plist", object("07").getFullPath());
		// Object 02 is the main group, which the next test shows cannot be removed; its full path
		// is null.
		assertNull(object("02").getFullPath());
	}

	@Test
	public void removeObjectRefusesTheMainGroupAndUnlinksAChild() {
		try {
			root.removeObject(object("02"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		PBXGroup sources = (PBXGroup) object("03");
		root.removeObject(object("04"));
		assertTrue(sources.getChildren().isEmpty());
		// Once removed, the id no longer resolves.
		assertNull(object("04"));
	}

	@Test
	public void sortChildrenReordersByTheComparator() {
		PBXGroup app = (PBXGroup) object("12");
		assertEquals(List.of("Sources", "Main.storyboard"), names(app));
		// Ordered by name, Main.storyboard comes before Sources.
		app.sortChildren(Comparator.comparing(o -> ((PBXObject) o).getProperty("name")));
		assertEquals(List.of("Main.storyboard", "Sources"), names(app));
	}

	@Test
	public void addFileKeepsOneEntryPerBuildFile() {
		PBXSourcesBuildPhase phase = (PBXSourcesBuildPhase) object("09");
		PBXBuildFile buildFile = root.createBuildFile();
		phase.addFile(buildFile);
		phase.addFile(buildFile);
		phase.addFile((PBXBuildFile) object("08"));
		// Three addFile calls leave two entries, because adding the same build file again adds
		// nothing.
		assertEquals(2, ((com.dd.plist.NSArray) phase.properties.get("files")).count());
	}
}

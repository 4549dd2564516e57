/*
 * Parses the plist file named by the first argument into a PBXRoot, which makes the new group,
 * file reference and build file; they are then linked into the project's trees by hand and the
 * whole plist is printed back.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.zalvolin.ibintegrator.pbxproj.PBXBuildFile;
import com.zalvolin.ibintegrator.pbxproj.PBXFileReference;
import com.zalvolin.ibintegrator.pbxproj.PBXGroup;
import com.zalvolin.ibintegrator.pbxproj.PBXObject;
import com.zalvolin.ibintegrator.pbxproj.PBXRoot;
import com.zalvolin.ibintegrator.pbxproj.PBXSourcesBuildPhase;

import java.io.File;

/**
 * Loads an Xcode project file, prints its main group's tree, adds a group with a new source file
 * that the sources build phase compiles, and prints the changed project.
 */
public class PbxprojExample {

    public static void main(String[] args) throws Exception {
        // The cast expects the file's top level to be a dictionary, as a project file's is.
        PBXRoot root = new PBXRoot((NSDictionary) PropertyListParser.parse(new File(args[0])));
        System.out.println(root.getRootProject());
        PBXGroup mainGroup = root.getRootProject().getMainGroup();
        printTree(mainGroup, "");

        PBXGroup group = root.createGroup();
        group.setName("Added");
        group.setSourceTree("<group>");
        PBXFileReference file = root.createFileReference();
        file.setPath("Added.m");
        file.setLastKnownFileType("sourcecode.c.objc");
        group.addChild(file);
        // The file is a child of the new group and the group a child of the main group, so the new
        // group appears one level below it.
        mainGroup.addChild(group);
        PBXBuildFile buildFile = root.createBuildFile();
        buildFile.setFileRef(file);
        ((PBXSourcesBuildPhase) root.findFirstByIsa("PBXSourcesBuildPhase")).addFile(buildFile);

        System.out.println("Added " + file + " in " + group.getId() + ", built by " + buildFile);
        // Printed in the ASCII plist format that Xcode project files use.
        System.out.println(root.getPlist().toASCIIPropertyList());
    }

    /**
     * Depth-first, each level indented two more spaces; only groups are descended into.
     */
    private static void printTree(PBXObject object, String indent) {
        System.out.println(indent + object + " -> " + object.getFullPath());
        if (object instanceof PBXGroup) {
            for (PBXObject child : ((PBXGroup) object).getChildren()) {
                printTree(child, indent + "  ");
            }
        }
    }
}

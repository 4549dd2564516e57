/*
 * Fallback wrapper that createObject uses for any isa it does not recognise, exposing only the raw
 * properties through describe.
 */
package com.zalvolin.ibintegrator.pbxproj;

import com.dd.plist.NSObject;

import java.util.TreeMap;

/**
 * Represents a PBXObject that is not yet known.
 */
public final class PBXUnknown extends PBXObject {

    protected PBXUnknown(PBXRoot root, String id) {
        super(root, id);
    }

    protected final String typeName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String describe(boolean multiline) {
        // Copying into a TreeMap prints keys in sorted order.
        TreeMap<String, NSObject> map = new TreeMap<String, NSObject>(properties);
        return String.format("PBXUnknown{id = %s, entry = %s}", getId(), map);
    }
}

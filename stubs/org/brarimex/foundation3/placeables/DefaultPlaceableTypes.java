// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

import java.util.Set;

/**
 * The XLIFF 1.2 ctype rules: a standard value stays, a value that starts with x- stays, and any
 * other gets x- before it.
 */
public class DefaultPlaceableTypes {

    /** The ctype values of XLIFF 1.2. */
    private static final Set<String> STANDARD_TYPES = Set.of("bold", "italic", "underlined", "link", "image", "lb", "pb");

    /** The only tag here is ph, which takes every standard value. */
    public static String normalizeTypeForTagType(PlaceableTagName tagName, String type) {
        return normalizeType(type);
    }

    public static String normalizeType(String type) {
        if (STANDARD_TYPES.contains(type) || type.startsWith("x-")) {
            return type;
        }
        return "x-" + type;
    }
}

// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

/**
 * The XLIFF element a placeable is written as.
 */
public enum PlaceableTagName {
    PH("ph");

    private final String tagName;

    PlaceableTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}

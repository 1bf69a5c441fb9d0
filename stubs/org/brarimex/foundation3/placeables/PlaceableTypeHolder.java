// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

/**
 * The type of a placeable, written as the XLIFF ctype.
 */
public class PlaceableTypeHolder {

    private final String type;

    private PlaceableTypeHolder(String type) {
        this.type = type;
    }

    public static PlaceableTypeHolder createInstance(String type) {
        return new PlaceableTypeHolder(type);
    }

    public String getType() {
        return type;
    }
}

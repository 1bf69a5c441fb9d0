// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

/**
 * Whether a placeable opens, closes or stands alone.
 */
public enum PlaceableClosingType {
    STANDALONE
}

// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

/**
 * A piece of content that is not text for translation, such as a tag.
 */
public interface Placeable extends TextHolder {
}

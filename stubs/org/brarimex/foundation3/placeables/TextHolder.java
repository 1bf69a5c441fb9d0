// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

/**
 * A piece of translatable content: text, a placeable, or a sub element in a placeable.
 */
public interface TextHolder {

    String getText();
}

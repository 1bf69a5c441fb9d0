// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

import java.util.List;

/**
 * Builds the content of a placeable: text, and sub elements that refer to other paragraphs.
 */
public interface PlaceableContentBuilder {

    void addText(String text);

    void addSubElement(String paragraphId, String datatype, String type);

    List<TextHolder> getPlaceableContent();
}

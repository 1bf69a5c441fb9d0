// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

import java.util.List;

/**
 * Builds translatable content from text and placeables.
 */
public interface TranslatableContentBuilder {

    enum TranslatableContentType {
        SEGMENT
    }

    void addText(String text);

    void addPlaceable(TypedPlaceable placeable);

    List<TextHolder> getTranslatableContent();
}

// Stand-in for the XLIFF placeable model of the foundation library (not published); written for
// this module from its callers.
package org.brarimex.foundation3.xliff.placeables;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Builds the content of an XLIFF segment from text and placeables.
 */
public class XliffTranslatableContentBuilder implements TranslatableContentBuilder {

    private final List<TextHolder> content = new ArrayList<>();

    public XliffTranslatableContentBuilder(TranslatableContentType type) {
    }

    @Override
    public void addText(String text) {
        content.add(() -> text);
    }

    @Override
    public void addPlaceable(TypedPlaceable placeable) {
        content.add(placeable);
    }

    @Override
    public List<TextHolder> getTranslatableContent() {
        return content;
    }
}

// Stand-in for the XLIFF placeable model of the foundation library (not published); written for
// this module from its callers.
package org.brarimex.foundation3.xliff.placeables;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.TextHolder;

/**
 * Builds the content of an XLIFF placeable.
 */
public class XliffPlaceableContentBuilder implements PlaceableContentBuilder {

    private final List<TextHolder> content = new ArrayList<>();

    private int subs;

    @Override
    public void addText(String text) {
        content.add(() -> text);
    }

    @Override
    public void addSubElement(String paragraphId, String datatype, String type) {
        content.add(new XliffSub(String.valueOf(++subs), paragraphId, datatype, type));
    }

    @Override
    public List<TextHolder> getPlaceableContent() {
        return content;
    }
}

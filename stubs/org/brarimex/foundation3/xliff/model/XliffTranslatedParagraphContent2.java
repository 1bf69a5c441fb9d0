// Stand-in for the XLIFF model of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation3.xliff.model;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * The content of a paragraph as it is to be written: the target where there is one, else the
 * source, with the sub elements of its placeables.
 */
public class XliffTranslatedParagraphContent2 {

    private final List<TextHolder> content;

    public XliffTranslatedParagraphContent2(List<TextHolder> content) {
        this.content = content;
    }

    public List<TextHolder> getTextHolderIterator() {
        return content;
    }
}

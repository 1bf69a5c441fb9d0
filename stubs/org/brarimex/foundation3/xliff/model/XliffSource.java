// Stand-in for the XLIFF model of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation3.xliff.model;

import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * The source content of a segment: text and placeables.
 */
public class XliffSource {

    private final List<TextHolder> content;

    public XliffSource(List<TextHolder> content) {
        this.content = content;
    }

    public List<TextHolder> getContent() {
        return content;
    }

    public Iterator<TextHolder> getTextHolderIterator() {
        return content.iterator();
    }

    public boolean isEmpty() {
        return content.isEmpty();
    }
}

// Stand-in for the XLIFF model of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation3.xliff.model;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * The translated content of a segment; it is made as the source is.
 */
public class XliffTarget extends XliffSource {

    public XliffTarget(List<TextHolder> content) {
        super(content);
    }
}

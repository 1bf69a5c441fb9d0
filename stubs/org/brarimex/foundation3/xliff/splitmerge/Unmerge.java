// Stand-in for the segment unmerger of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.xliff.splitmerge;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Splits segments that a translator merged back into their paragraphs. In this model a paragraph
 * holds one segment and none are merged, so no paragraph is reported updated.
 */
public class Unmerge {

    private XliffDocument document;

    public void unmergeXliffDocument(XliffDocument document) {
        this.document = document;
    }

    public boolean isUpdated(String paragraphId) {
        return false;
    }

    public XliffParagraph getUpdatedParagraph(String paragraphId) {
        return document.getParagraphById(paragraphId);
    }
}

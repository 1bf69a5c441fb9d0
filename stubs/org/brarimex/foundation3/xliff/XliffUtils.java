// Stand-in for the XLIFF helpers of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.xliff;

import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * XLIFF document helpers.
 */
public class XliffUtils {

    /** The skeleton of the document, or null when it has none. */
    public static String getSkeleton(XliffDocument document) {
        return document.getSkeleton();
    }
}

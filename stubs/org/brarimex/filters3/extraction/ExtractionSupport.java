// Stand-in for the extraction support of the filter framework (not published); written for this
// module from its callers.
package org.brarimex.filters3.extraction;

/**
 * Decides whether text is worth translating.
 */
public class ExtractionSupport {

    /** Text is extractable when it holds a letter. */
    public boolean isExtractable(String text) {
        return text != null && text.codePoints().anyMatch(Character::isLetter);
    }
}

// Stand-in for the XLIFF model of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation3.xliff.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A trans-unit: one segment, with the paragraph's id, extype, maximum length and attributes.
 */
public class XliffParagraph {

    private final String id;

    private final XliffSegment segment;

    private final Map<String, String> userAttributes = new LinkedHashMap<>();

    private String extype;

    private int maxlen;

    private XliffTranslatedParagraphContent2 translatedContent;

    public XliffParagraph(String id, XliffSegment segment) {
        this.id = id;
        this.segment = segment;
        update();
    }

    public String getId() {
        return id;
    }

    public String getExtype() {
        return extype;
    }

    public void setExtype(String extype) {
        this.extype = extype;
    }

    public int getMaxlen() {
        return maxlen;
    }

    public void setMaxlen(int maxlen) {
        this.maxlen = maxlen;
    }

    public Map<String, String> getUserAttributes() {
        return userAttributes;
    }

    public void addUserAttributes(Map<String, String> attributes) {
        userAttributes.putAll(attributes);
    }

    public List<XliffSegment> getSegmentsIterator() {
        return List.of(segment);
    }

    public XliffTranslatedParagraphContent2 getTranslatedParagraphContentWithSubs() {
        return translatedContent;
    }

    /** Takes the paragraph's content anew from its segment, after the segment changed. */
    public void update() {
        XliffSource content = segment.getTarget() != null ? segment.getTarget() : segment.getSource();
        translatedContent = new XliffTranslatedParagraphContent2(content.getContent());
    }
}

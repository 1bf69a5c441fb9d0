// Stand-in for the XLIFF placeable model of the foundation library (not published); written for
// this module from its callers.
package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * An XLIFF sub element in a placeable: it stands for the paragraph whose id it holds (its xid).
 */
public class XliffSub implements TextHolder {

    private final String subId;

    private final String paragraphId;

    private final String datatype;

    private final String type;

    /**
     * @param subId
     *            the number of the sub in its placeable, from 1
     */
    public XliffSub(String subId, String paragraphId, String datatype, String type) {
        this.subId = subId;
        this.paragraphId = paragraphId;
        this.datatype = datatype;
        this.type = type;
    }

    /** A sub has no text of its own: its text is the paragraph it refers to. */
    @Override
    public String getText() {
        return "";
    }

    public String getSubId() {
        return subId;
    }

    public String getParagraphId() {
        return paragraphId;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getType() {
        return type;
    }
}

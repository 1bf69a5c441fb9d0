/*
 * Mutable holder of one segment's facts, filled through setters and handed to a
 * SegmentUrlProviderCallback so it can build that segment's URL.
 */
package org.brarimex.filters3.json.htmlpreview;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * What a SegmentUrlProviderCallback is told of the segment it gives a URL for.
 */
public class SegmentInfoImpl {

    private XliffSegment segment;

    /**
     * Callers build URLs from this number; in the preview tests the first linked segment is 1 and
     * unlinked segments take no number.
     */
    private int segmentOrdinalNumber;

    private boolean existsInPreviewFile;

    public XliffSegment getSegment() {
        return segment;
    }

    public void setSegment(XliffSegment segment) {
        this.segment = segment;
    }

    public int getSegmentOrdinalNumber() {
        return segmentOrdinalNumber;
    }

    public void setSegmentOrdinalNumber(int segmentOrdinalNumber) {
        this.segmentOrdinalNumber = segmentOrdinalNumber;
    }

    public boolean isExistsInPreviewFile() {
        return existsInPreviewFile;
    }

    public void setExistsInPreviewFile(boolean existsInPreviewFile) {
        this.existsInPreviewFile = existsInPreviewFile;
    }
}

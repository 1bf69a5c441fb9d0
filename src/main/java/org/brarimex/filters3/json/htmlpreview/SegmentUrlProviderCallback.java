package org.brarimex.filters3.json.htmlpreview;

/**
 * Implemented by the caller of JSONHtmlPreviewAligner: gives the URL that the preview links to
 * before and after a segment.
 */
public interface SegmentUrlProviderCallback {

    /**
     * The same URL appears before and after the segment, e.g. s1 around "Hallo".
     */
    String provideUrl(SegmentInfoImpl segmentInfo);
}

// Stand-in for the XLIFF model of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation3.xliff.model;

import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;

/**
 * A segment: its source, its target if it has one, and whether it is hidden (translate="no").
 */
public class XliffSegment {

    private final XliffSource source;

    private XliffTarget target;

    private final boolean hidden;

    public XliffSegment(XliffSource source, XliffTarget target, boolean hidden) {
        this.source = source;
        this.target = target;
        this.hidden = hidden;
    }

    public XliffSource getSource() {
        return source;
    }

    public XliffTarget getTarget() {
        return target;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void updateTarget(List<TextHolder> content) {
        target = new XliffTarget(content);
    }

    /**
     * Expands a segment whose tags were simplified. This model keeps every tag whole, so there is
     * nothing to expand.
     */
    public void unsimplify() {
    }
}

/*
 * Builds an HTML preview of a translated JSON document. Each visible segment's target is wrapped
 * between two link placeholders whose URL comes from a SegmentUrlProviderCallback, and the
 * inherited align then writes the target file. That file is read back, wrapped in a pre element,
 * cleaned with jsoup and saved as HTML. Sub-paragraphs and XML-ATTR paragraphs get their content
 * copied without links, and one shared counter numbers the segments that get URLs. Failures
 * surface as HtmlPreviewAbortException.
 */
package org.brarimex.filters3.json.htmlpreview;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.json.Messages;
import org.brarimex.filters3.json.merge.JSONMerger;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent2;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

/*
 * This class will construct Html-preview for x-json datatype.
 */
public class JSONHtmlPreviewAligner extends JSONMerger {

    /*
     * constants
     */
    private static final String XML_ATTR = "XML-ATTR";

    /**
     * Compared case-insensitively with the document datatype; any other value, including null,
     * makes the constructor throw.
     */
    private static final String X_JSON_TYPE = "x-json";

    /*
     * Fields
     */
    private XliffDocument _xliffDocument;

    /**
     * Ordinal sent with each URL request, starting at 1; one instance serves all paragraphs, so
     * the numbering runs across the whole document.
     */
    private MutableInt _segmentCounter = new MutableInt(1);

    private SegmentUrlProviderCallback _urlProviderCallback;

    private HtmlPreviewAlignerCallbackImpl _htmlPreviewAlignerCallback;

    /**
     * When false, hidden segments get no URL and do not advance the counter.
     */
    private boolean _exportHiddenSegmentUrls;

    /**
     * Paragraph ids referenced by sub elements inside placeholders; getAllSubParagraphIds fills it
     * and nothing clears it, so repeated runs only add to it.
     */
    private Set<String> _subParagraphIdSet;

    public JSONHtmlPreviewAligner(XliffDocument xliffDocument, SegmentUrlProviderCallback urlProviderCallback) {
        _xliffDocument = xliffDocument;
        _urlProviderCallback = urlProviderCallback;
        _htmlPreviewAlignerCallback = new HtmlPreviewAlignerCallbackImpl();
        _subParagraphIdSet = new LinkedHashSet<>();

        // Fields are assigned before this check, but the exception leaves no usable instance.
        if (!isJSONDatatype(xliffDocument)) {
            String message = Messages.getString("JSONHtmlPreviewer.2");
            throw new HtmlPreviewAbortException(message);
        }
    }

    private boolean isJSONDatatype(XliffDocument xliffDocument) {
        String dataType = xliffDocument.getDatatype();
        return StringUtils.equalsIgnoreCase(dataType, X_JSON_TYPE);
    }

    /**
     * Links are written into segment targets before align runs, and targetFile is read only after
     * align. HtmlPreviewAbortException passes through unchanged; any other Throwable, errors
     * included, is replaced by one whose formatted message carries only the original message text.
     */
    public void createHtmlPreview(File targetFile, File targetHtmlFile) {
        XliffDocument doc = getXliffDocument();
        setHtmlPreview(true);
        try {
            insertHrefLinkTagToSegment();
            align(doc, targetFile);
            constructPreviewHtmlFile(targetFile, targetHtmlFile);
        } catch (HtmlPreviewAbortException ex) {
            throw ex;
        } catch (Throwable ex) {
            String message = String.format(Messages.getString("JSONHtmlPreviewer.1"), ex.getMessage());
            throw new HtmlPreviewAbortException(message);
        }

    }

    private void insertHrefLinkTagToSegment() {
        // Must run before the loop, because isSubParagraphOrMetaContent reads the set it fills.
        getAllSubParagraphIds();

        Iterator<XliffParagraph> iterator = _xliffDocument.getParagraphIterator().iterator();
        while (iterator.hasNext()) {
            XliffParagraph paragraph = iterator.next();

            // These paragraphs get their current content copied into the target without links and
            // without using the counter.
            if (isSubParagraphOrMetaContent(paragraph)) {
                Iterator<XliffSegment> segmentIterator = paragraph.getSegmentsIterator().iterator();
                while (segmentIterator.hasNext()) {
                    XliffSegment segment = segmentIterator.next();
                    XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);

                    addAllTextHolderIntoContentBuilder(contentBuilder,
                            segment);

                    segment.updateTarget(contentBuilder.getTranslatableContent());
                }
            } else {

                MutableInt segmentCounter = getSegmentCounter();
                Iterator<XliffSegment> segmentIterator = paragraph.getSegmentsIterator().iterator();

                while (segmentIterator.hasNext()) {
                    XliffSegment segment = segmentIterator.next();

                    // Null for a hidden segment unless hidden URLs are exported; a null or empty
                    // URL means this segment gets no links.
                    String urlWithSegmentId = _htmlPreviewAlignerCallback.insertSegmentUrl(segment,
                            segmentCounter.toInteger());

                    XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);

                    MutableInt maxTagId = null;

                    if (StringUtils.isNotEmpty(urlWithSegmentId)) {
                        // Counted before the builder is filled, so the link tags take ids after
                        // the segment's own placeholders.
                        maxTagId = getLargestTagIdFromTextHolder(segment);
                        TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId,
                                maxTagId);

                        contentBuilder.addPlaceable(hrefLinkTag);
                    }

                    addAllTextHolderIntoContentBuilder(contentBuilder,
                            segment);

                    if (StringUtils.isNotEmpty(urlWithSegmentId)) {
                        // Same content as the leading tag, but createHrefLinkTag advanced
                        // maxTagId, so this tag gets the next id.
                        TypedPlaceable hrefLinkTag = createHrefLinkTag(urlWithSegmentId,
                                maxTagId);

                        contentBuilder.addPlaceable(hrefLinkTag);
                    }

                    // Follows the same hidden-segment rule as insertSegmentUrl, so ordinals stay
                    // consecutive among segments that get URLs.
                    _htmlPreviewAlignerCallback.incrementSegmentCounter(segmentCounter,
                            segment);

                    segment.updateTarget(contentBuilder.getTranslatableContent());
                }
            }

            // Called once per paragraph, after all of its segment targets have been replaced.
            paragraph.update();
        }
    }

    private void getAllSubParagraphIds() {
        Iterator<XliffParagraph> iterator = _xliffDocument.getParagraphIterator().iterator();
        while (iterator.hasNext()) {
            XliffParagraph para = iterator.next();
            XliffTranslatedParagraphContent2 content = para.getTranslatedParagraphContentWithSubs();
            for (TextHolder obj : content.getTextHolderIterator()) {
                if (obj instanceof TypedPlaceable) {
                    TypedPlaceable tag = (TypedPlaceable) obj;
                    // Only sub elements nested inside a TypedPlaceable are examined.
                    for (TextHolder tagObj : tag.getTextHolderIterator()) {
                        if (tagObj instanceof XliffSub) {
                            XliffSub sub = (XliffSub) tagObj;
                            String subParaId = sub.getParagraphId();
                            _subParagraphIdSet.add(subParaId);
                        }
                    }
                }
            }
        }
    }

    private boolean isSubParagraphOrMetaContent(XliffParagraph paragraph) {
        String paraId = paragraph.getId();
        if (_subParagraphIdSet.contains(paraId)) {
            return true;
        }

        String exType = paragraph.getExtype();
        if (XML_ATTR.equals(exType)) {
            return true;
        }

        return false;
    }

    /**
     * Copies placeables as objects and every other holder as plain text, taken from the target
     * when it is non-empty and from the source otherwise.
     */
    private void addAllTextHolderIntoContentBuilder(XliffTranslatableContentBuilder contentBuilder, XliffSegment segment) {
        Iterator<TextHolder> it = getTextHolderIterator(segment);

        while (it.hasNext()) {
            TextHolder textHolder = it.next();

            if (textHolder instanceof TypedPlaceable) {
                contentBuilder.addPlaceable((TypedPlaceable) textHolder);
                continue;
            }

            contentBuilder.addText(textHolder.getText());
        }
    }

    /**
     * The tag id is the current value of maxTagId, which is then incremented, so two calls with
     * one counter give ids n and n+1.
     */
    private TypedPlaceable createHrefLinkTag(String urlWithSegmentId, MutableInt maxTagId) {
        String tagContent = createTagContentWithUrlAndSegmentId(urlWithSegmentId);

        String type = "link";
        PlaceableTypeHolder placeableTypeHolder = PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(PlaceableTagName.PH,
                type));

        TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent, placeableTypeHolder,
                String.valueOf(maxTagId.intValue()));

        maxTagId.increment();

        return tag;
    }

    private String createTagContentWithUrlAndSegmentId(String urlWithSegmentId) {
        StringBuffer sb = new StringBuffer();

        sb.append("<a href=\"");
        sb.append(urlWithSegmentId).append("\"></a>");

        return sb.toString();
    }

    /**
     * No existing ids are read: the result is 1 plus the number of Placeable holders. For example,
     * a segment with two placeholders gives 3, so its link tags get ids 3 and 4.
     */
    private MutableInt getLargestTagIdFromTextHolder(XliffSegment segment) {
        MutableInt maxTagId = new MutableInt(1);
        Iterator<TextHolder> textHolderIterator = getTextHolderIterator(segment);

        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();

            if (textHolder instanceof Placeable) {
                maxTagId.increment();
            }
        }

        return maxTagId;
    }

    /**
     * The JSON text, now holding the anchor tags, is appended as HTML inside pre. jsoup's Cleaner
     * with the relaxed safelist then builds a new document keeping only allowed tags and
     * attributes, which is written as UTF-8. An IOException is wrapped in
     * HtmlPreviewAbortException.
     */
    public void constructPreviewHtmlFile(File targetFile, File targetHtmlFile) {
        Document doc = Jsoup.parseBodyFragment("<html><head></head><body></body></html>");
        try {
            String jsonContent = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);
            jsonContent = "<pre>" + jsonContent + "</pre>";
            doc.body().append(jsonContent);
            doc = new Cleaner(Safelist.relaxed()).clean(doc);
            FileUtils.writeStringToFile(targetHtmlFile, doc.outerHtml(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new HtmlPreviewAbortException(ex);
        }
    }

    /**
     * unsimplify is called on every call; the target's holders are used when a target exists and
     * is not empty, and the source's otherwise.
     */
    public Iterator<TextHolder> getTextHolderIterator(XliffSegment segment) {
        segment.unsimplify();
        XliffSource source = segment.getSource();
        XliffTarget target = segment.getTarget();

        if (target != null && !target.isEmpty()) {
            return target.getTextHolderIterator();
        }

        return source.getTextHolderIterator();
    }

    public SegmentUrlProviderCallback getSegmentUrlProviderCallback() {
        return _urlProviderCallback;
    }

    // -----------------------------------------------------------
    // Inner classes
    // -----------------------------------------------------------

    class HtmlPreviewAlignerCallbackImpl {

        /**
         * The segment info is built before the hidden check but reaches the provider only for
         * visible segments, or for all segments when hidden URLs are exported.
         */
        String insertSegmentUrl(XliffSegment xliffSegment, int segmentOrdinalNumber) {

            SegmentInfoImpl segmentInfo = new SegmentInfoImpl();
            segmentInfo.setSegment(xliffSegment);
            segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);
            segmentInfo.setExistsInPreviewFile(true);

            if (xliffSegment.isHidden() && !isExportHiddenSegmentUrls()) {
                return null;
            }

            return getSegmentUrlProviderCallback().provideUrl(segmentInfo);
        }

        void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
            if (!segment.isHidden() || isExportHiddenSegmentUrls()) {
                segmentCounter.increment();
            }
        }
    }

    public XliffDocument getXliffDocument() {
        return _xliffDocument;
    }

    public MutableInt getSegmentCounter() {
        return _segmentCounter;
    }

    public void setExportHiddenSegmentUrls(boolean _exportHiddenSegmentUrls) {
        this._exportHiddenSegmentUrls = _exportHiddenSegmentUrls;
    }

    public boolean isExportHiddenSegmentUrls() {
        return _exportHiddenSegmentUrls;
    }
}

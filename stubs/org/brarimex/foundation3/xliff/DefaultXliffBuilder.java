// Stand-in for the XLIFF writer of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.xliff;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Collects a document's paragraphs, skeleton and attributes and saves them as an XLIFF 1.2 file,
 * which XliffDocument reads back. Paragraph ids are 1, 2, ... in the order they were added.
 */
public class DefaultXliffBuilder {

    private final Locale sourceLocale;

    private final String original;

    private final String datatype;

    private Locale targetLocale;

    private int paragraphsPerPage;

    private boolean canAddFormatting = true;

    private String filtersVersion;

    private String targetEncoding;

    private final StringBuilder skeleton = new StringBuilder();

    private final Map<String, String> userAttributes = new LinkedHashMap<>();

    private final List<XliffParagraph> paragraphs = new ArrayList<>();

    public DefaultXliffBuilder(Locale sourceLocale, String original, String datatype) {
        this.sourceLocale = sourceLocale;
        this.original = original;
        this.datatype = datatype;
    }

    public void setTargetLocale(Locale targetLocale) {
        this.targetLocale = targetLocale;
    }

    /** With more than 0, the trans-units are written in groups of that many. */
    public void setParagraphsPerPage(int paragraphsPerPage) {
        this.paragraphsPerPage = paragraphsPerPage;
    }

    public void setCanAddFormatting(boolean canAddFormatting) {
        this.canAddFormatting = canAddFormatting;
    }

    public void addFiltersVersion(String version) {
        this.filtersVersion = version;
    }

    public void setTargetEncoding(String targetEncoding) {
        this.targetEncoding = targetEncoding;
    }

    public void addSkeleton(String text) {
        skeleton.append(text);
    }

    public void addUserAttribute(String name, String value) {
        userAttributes.put(name, value);
    }

    public XliffParagraph addParagraph(List<TextHolder> content) {
        XliffParagraph paragraph = new XliffParagraph(String.valueOf(paragraphs.size() + 1),
                new XliffSegment(new XliffSource(content), null, false));
        paragraphs.add(paragraph);
        return paragraph;
    }

    public void save(File file) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">\n");
        out.append("<file original=\"").append(xml(original)).append("\" datatype=\"").append(xml(xliffDatatype(datatype)));
        if (sourceLocale != null) {
            out.append("\" source-language=\"").append(xml(sourceLocale.getCode()));
        }
        if (targetLocale != null) {
            out.append("\" target-language=\"").append(xml(targetLocale.getCode()));
        }
        out.append("\">\n<header>\n<skl><internal-file>").append(xml(skeleton.toString())).append("</internal-file></skl>\n");
        Map<String, String> documentProperties = new LinkedHashMap<>();
        documentProperties.put("target-encoding", targetEncoding);
        documentProperties.put("filters-version", filtersVersion);
        documentProperties.put("can-add-formatting", String.valueOf(canAddFormatting));
        writeProperties(out, "document", documentProperties);
        writeProperties(out, "attributes", userAttributes);
        out.append("</header>\n<body>\n");
        for (int i = 0; i < paragraphs.size(); i++) {
            if (paragraphsPerPage > 0 && i % paragraphsPerPage == 0) {
                out.append(i > 0 ? "</group>\n" : "").append("<group>\n");
            }
            writeParagraph(out, paragraphs.get(i));
        }
        if (paragraphsPerPage > 0 && !paragraphs.isEmpty()) {
            out.append("</group>\n");
        }
        out.append("</body>\n</file>\n</xliff>\n");
        try {
            Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static void writeParagraph(StringBuilder out, XliffParagraph paragraph) {
        out.append("<trans-unit id=\"").append(xml(paragraph.getId())).append('"');
        if (paragraph.getExtype() != null) {
            out.append(" extype=\"").append(xml(paragraph.getExtype())).append('"');
        }
        if (paragraph.getMaxlen() > 0) {
            out.append(" maxwidth=\"").append(paragraph.getMaxlen()).append("\" size-unit=\"char\"");
        }
        out.append(">\n<source>");
        writeContent(out, paragraph.getSegmentsIterator().get(0).getSource().getContent());
        out.append("</source>\n");
        writeProperties(out, "attributes", paragraph.getUserAttributes());
        out.append("</trans-unit>\n");
    }

    private static void writeContent(StringBuilder out, List<TextHolder> content) {
        for (TextHolder holder : content) {
            if (holder instanceof TypedPlaceable) {
                TypedPlaceable placeable = (TypedPlaceable) holder;
                out.append("<ph id=\"").append(xml(placeable.getId())).append("\" ctype=\"")
                        .append(xml(placeable.getType().getType())).append('"');
                if (placeable.getEquivText() != null) {
                    out.append(" equiv-text=\"").append(xml(placeable.getEquivText())).append('"');
                }
                out.append('>');
                writeContent(out, placeable.getTextHolderIterator());
                out.append("</ph>");
            } else if (holder instanceof XliffSub) {
                XliffSub sub = (XliffSub) holder;
                out.append("<sub xid=\"").append(xml(sub.getParagraphId())).append("\" datatype=\"")
                        .append(xml(xliffDatatype(sub.getDatatype()))).append("\" ctype=\"")
                        .append(xml(DefaultPlaceableTypes.normalizeType(sub.getType()))).append("\"/>");
            } else {
                out.append(xml(holder.getText()));
            }
        }
    }

    private static void writeProperties(StringBuilder out, String groupName, Map<String, String> properties) {
        if (properties.isEmpty()) {
            return;
        }
        out.append("<prop-group name=\"").append(groupName).append("\">");
        for (Map.Entry<String, String> property : properties.entrySet()) {
            out.append("<prop prop-type=\"").append(xml(property.getKey())).append("\">")
                    .append(xml(property.getValue())).append("</prop>");
        }
        out.append("</prop-group>\n");
    }

    /** XLIFF 1.2 has no json datatype, so it is written x-json. */
    private static String xliffDatatype(String datatype) {
        return datatype.startsWith("x-") ? datatype : "x-" + datatype;
    }

    private static String xml(String text) {
        return XmlUtils.encodeXmlEntities(String.valueOf(text));
    }
}

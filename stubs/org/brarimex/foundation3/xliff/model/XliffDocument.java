// Stand-in for the XLIFF document model of the foundation library (not published); written for
// this module from its callers.
package org.brarimex.foundation3.xliff.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An XLIFF 1.2 document read from a file that DefaultXliffBuilder saved and a translator may have
 * given targets: the file's attributes, the skeleton, the document's attributes and target
 * encoding, and its paragraphs (trans-units) with ph and sub elements.
 */
public class XliffDocument {

    private final String datatype;

    private final String skeleton;

    private String targetEncoding;

    private final Map<String, String> userAttributes = new LinkedHashMap<>();

    private final Map<String, XliffParagraph> paragraphs = new LinkedHashMap<>();

    public XliffDocument(File file) throws IOException {
        org.w3c.dom.Document dom;
        try {
            dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException(file + " is not an XLIFF document: " + ex.getMessage(), ex);
        }
        Element fileElement = (Element) dom.getElementsByTagName("file").item(0);
        datatype = fileElement.getAttribute("datatype");
        NodeList internalFile = dom.getElementsByTagName("internal-file");
        skeleton = internalFile.getLength() > 0 ? internalFile.item(0).getTextContent() : null;
        Element header = (Element) dom.getElementsByTagName("header").item(0);
        if (header != null) {
            Map<String, String> documentProperties = readProperties(header, "document");
            targetEncoding = documentProperties.get("target-encoding");
            userAttributes.putAll(readProperties(header, "attributes"));
        }
        NodeList units = dom.getElementsByTagName("trans-unit");
        for (int i = 0; i < units.getLength(); i++) {
            Element unit = (Element) units.item(i);
            List<Element> targets = children(unit, "target");
            XliffSegment segment = new XliffSegment(new XliffSource(readContent(children(unit, "source").get(0))),
                    targets.isEmpty() ? null : new XliffTarget(readContent(targets.get(0))),
                    "no".equals(unit.getAttribute("translate")));
            XliffParagraph paragraph = new XliffParagraph(unit.getAttribute("id"), segment);
            if (unit.hasAttribute("extype")) {
                paragraph.setExtype(unit.getAttribute("extype"));
            }
            if (unit.hasAttribute("maxwidth")) {
                paragraph.setMaxlen(Integer.parseInt(unit.getAttribute("maxwidth")));
            }
            paragraph.addUserAttributes(readProperties(unit, "attributes"));
            paragraphs.put(paragraph.getId(), paragraph);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /** The props of the parent's prop-group of that name, by prop-type. */
    private static Map<String, String> readProperties(Element parent, String groupName) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (Element group : children(parent, "prop-group")) {
            if (groupName.equals(group.getAttribute("name"))) {
                for (Element prop : children(group, "prop")) {
                    properties.put(prop.getAttribute("prop-type"), prop.getTextContent());
                }
            }
        }
        return properties;
    }

    /** Text, and a TypedPlaceable for each ph, whose sub elements become XliffSubs. */
    private static List<TextHolder> readContent(Element element) {
        List<TextHolder> content = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element) || !"ph".equals(node.getNodeName())) {
                String text = node.getTextContent();
                content.add(() -> text);
                continue;
            }
            Element ph = (Element) node;
            List<TextHolder> tagContent = new ArrayList<>();
            int subs = 0;
            for (Node child = ph.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && "sub".equals(child.getNodeName())) {
                    Element sub = (Element) child;
                    tagContent.add(new XliffSub(String.valueOf(++subs), sub.getAttribute("xid"),
                            sub.getAttribute("datatype"), sub.getAttribute("ctype")));
                } else {
                    String text = child.getTextContent();
                    tagContent.add(() -> text);
                }
            }
            TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagContent,
                    PlaceableTypeHolder.createInstance(ph.getAttribute("ctype")), ph.getAttribute("id"));
            if (ph.hasAttribute("equiv-text")) {
                placeable.setEquivText(ph.getAttribute("equiv-text"));
            }
            content.add(placeable);
        }
        return content;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getSkeleton() {
        return skeleton;
    }

    public String getTargetEncoding() {
        return targetEncoding;
    }

    public Map<String, String> getUserAttributes() {
        return userAttributes;
    }

    public XliffParagraph getParagraphById(String id) {
        return paragraphs.get(id);
    }

    public Collection<XliffParagraph> getParagraphIterator() {
        return paragraphs.values();
    }
}

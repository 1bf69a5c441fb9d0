// Stand-in for the XML helpers of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation3.xml;

/**
 * XML text helpers.
 */
public class XmlUtils {

    /** Writes the five XML special characters as entities, and CR as a character reference. */
    public static String encodeXmlEntities(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            case '\r':
                sb.append("&#13;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

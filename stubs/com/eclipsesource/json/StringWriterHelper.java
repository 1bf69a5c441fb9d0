// Stand-in for the JSON string writer helper the module is built on; written for this module from
// its callers.
package com.eclipsesource.json;

/**
 * Writes text as the content of a JSON string.
 */
public class StringWriterHelper {

    /** Escapes the backslash and the control characters; quotes are left to dontEncodeJSONString. */
    public static String writeString(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /** Puts a backslash before each quote character. */
    public static String dontEncodeJSONString(String text, char quote) {
        return text.replace(String.valueOf(quote), "\\" + quote);
    }
}

// Stand-in for the tokener of the JSON reader the module is built on (not published); written for
// this module from its callers.
package com.org.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads JSON text. Lenient reading takes // and block comments, single-quoted strings and
 * trailing commas; strict reading takes standard JSON only. Besides the values it records what the
 * layout of the text needs: comments before keys and whether a value held an escaped solidus.
 */
public class JSONTokener {

    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    final String text;

    private int pos;

    boolean strict;

    /** True once a string value held \/, which is kept as written. */
    boolean escapedSolidus;

    /** Each key that comments stood before, with the text of those comments. */
    final Map<String, String> commentKeyMap = new LinkedHashMap<>();

    /** The comments skipped by the last call of nextClean, or null. */
    private String comment;

    public JSONTokener(String text) {
        this.text = text;
    }

    /** Skips white space and comments; returns the next character, or 0 at the end. */
    char nextClean() {
        comment = null;
        int start = -1;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
                continue;
            }
            char next = pos + 1 < text.length() ? text.charAt(pos + 1) : 0;
            if (c != '/' || (next != '/' && next != '*')) {
                break;
            }
            if (strict) {
                throw syntaxError("Comments are not allowed in JSON");
            }
            if (start < 0) {
                start = pos;
            }
            if (next == '/') {
                int end = text.indexOf('\n', pos);
                pos = end < 0 ? text.length() : end;
            } else {
                int end = text.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw syntaxError("Unclosed comment");
                }
                pos = end + 2;
            }
            comment = text.substring(start, pos).trim();
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    /** Ends a strict reading: nothing but white space may follow the value. */
    void end() {
        if (strict && nextClean() != 0) {
            throw syntaxError("Text after the closing bracket");
        }
    }

    void expect(char bracket) {
        if (nextClean() != bracket) {
            throw syntaxError("A JSON text must begin with '" + bracket + "'");
        }
    }

    void readObject(JSONObject object) {
        int open = pos++;
        char c = nextClean();
        if (c == '}') {
            pos++;
            return;
        }
        object.setLayout(text, open, pos);
        while (true) {
            if (c != '"' && c != '\'') {
                throw syntaxError("Expected a key in double quotes");
            }
            String key = readKey(c);
            if (comment != null) {
                commentKeyMap.put(key, comment);
            }
            int keyEnd = pos;
            if (nextClean() != ':') {
                throw syntaxError("Expected ':' after a key");
            }
            int colonEnd = ++pos;
            nextClean();
            if (object.length() == 0) {
                object.spaceBeforeColon = colonEnd - 1 > keyEnd;
                object.spaceAfterColon = pos > colonEnd;
            }
            object.putOnce(key, readValue());
            c = nextClean();
            if (c == ',') {
                pos++;
                c = nextClean();
                if (c != '}') {
                    continue;
                }
                if (strict) {
                    throw syntaxError("A comma before '}'");
                }
            }
            if (c != '}') {
                throw syntaxError("Expected ',' or '}'");
            }
            pos++;
            return;
        }
    }

    void readArray(JSONArray array) {
        pos++;
        char c = nextClean();
        while (c != ']') {
            array.add(readValue());
            c = nextClean();
            if (c == ',') {
                pos++;
                c = nextClean();
                if (c == ']' && strict) {
                    throw syntaxError("A comma before ']'");
                }
            } else if (c != ']') {
                throw syntaxError("Expected ',' or ']'");
            }
        }
        pos++;
    }

    /** Reads the value at the current position, which nextClean reached. */
    private Object readValue() {
        char c = pos < text.length() ? text.charAt(pos) : 0;
        switch (c) {
        case 0:
            throw syntaxError("Unexpected end of text");
        case '{':
            JSONObject object = new JSONObject(this);
            readObject(object);
            return object;
        case '[':
            JSONArray array = new JSONArray();
            readArray(array);
            return array;
        case '"':
            return readString(c);
        case '\'':
            return new JSONSQString(readString(c));
        default:
            int start = pos;
            while (pos < text.length() && ",:]}/ \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            return toScalar(text.substring(start, pos), start);
        }
    }

    private Object toScalar(String token, int start) {
        if ("true".equals(token)) {
            return Boolean.TRUE;
        }
        if ("false".equals(token)) {
            return Boolean.FALSE;
        }
        if ("null".equals(token)) {
            return JSONObject.NULL;
        }
        if (!NUMBER.matcher(token).matches()) {
            pos = start;
            throw syntaxError(token.isEmpty() ? "Expected a value" : "Unexpected text '" + token + "'");
        }
        if (token.indexOf('.') < 0 && token.indexOf('e') < 0 && token.indexOf('E') < 0) {
            try {
                long value = Long.parseLong(token);
                if (value == (int) value) {
                    return Integer.valueOf((int) value);
                }
                return Long.valueOf(value);
            } catch (NumberFormatException ex) {
                // too long for a long: read as a double below
            }
        }
        return Double.valueOf(token);
    }

    /** A key keeps its text as written, escapes and all. */
    private String readKey(char quote) {
        int start = pos + 1;
        readString(quote);
        return text.substring(start, pos - 1);
    }

    /** Reads a quoted string and decodes its escapes, but for \/, which is kept as written. */
    private String readString(char quote) {
        if (quote == '\'' && strict) {
            throw syntaxError("Strings must be in double quotes");
        }
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw syntaxError("Unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c < 0x20 && strict) {
                pos--;
                throw syntaxError("Control character in a string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = pos < text.length() ? text.charAt(pos++) : 0;
            switch (c) {
            case 'b':
                sb.append('\b');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            case '/':
                sb.append("\\/");
                escapedSolidus = true;
                break;
            case 'u':
                try {
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                } catch (RuntimeException ex) {
                    throw syntaxError("Bad \\u escape");
                }
                pos += 4;
                break;
            case '"':
            case '\\':
                sb.append(c);
                break;
            default:
                if (strict || c == 0) {
                    pos--;
                    throw syntaxError("Bad escape");
                }
                sb.append(c);
            }
        }
    }

    JSONException syntaxError(String message) {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < pos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        return new JSONException(message + " at line " + line + ", column " + (pos - lineStart + 1));
    }
}

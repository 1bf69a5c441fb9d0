package org.brarimex.filters3.json.merge;

import java.util.Locale;

public class NewCodec {

    private String charsetName;

    private boolean escapedSolidus;

    public NewCodec(String charsetName) {
        this.charsetName = charsetName;
    }

    public String encodeSkeleton(String s) {
        StringBuffer result = new StringBuffer();
        int max = s.length();

        for (int x = 0; x < max; x++) {
            char ch = s.charAt(x);
            if (ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f') {
                result.append(ch);
            }
            else if (mustEscapeCharacter(ch)) {
                String hex = Integer.toHexString(ch);
                switch (hex.length()) {
                    case 1:
                        result.append("\\u000");
                        break;
                    case 2:
                        result.append("\\u00");
                        break;
                    case 3:
                        result.append("\\u0");
                        break;
                    case 4:
                        result.append("\\u");
                        break;
                    default:
                        break;
                }
                result.append(hex);
            }
            else {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public String encode(String s, char quote) {

        StringBuffer result = new StringBuffer();
        char prevChar = 0;
        int max = s.length();

        for (int x = 0; x < max; x++) {

            char ch = s.charAt(x);

            switch (ch) {
                case '"':
                    if (quote == '"') {
                        result.append("\\\"");
                    }
                    else {
                        result.append("\"");
                    }
                    break;
                case '\'':
                    if (quote == '\'') {
                        result.append("\\'");
                    }
                    else {
                        result.append("'");
                    }
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                case '\f':
                    result.append("\\f");
                    break;
                case '\u2028':
                    result.append("\\u2028");
                    break;
                case '\u2029':
                    result.append("\\u2029");
                    break;
                case '/':
                    if (escapedSolidus) {
                        if (prevChar == '<') {
                            result.append('\\');
                        }
                        else if (prevChar == '\\') {
                            result.setLength(result.length() - 1);
                        }
                    }
                    result.append(ch);
                    break;
                case '\\':
                    if (x < max - 1 && s.charAt(x + 1) != 'u') {
                        result.append('\\');
                    }
                    else if (x == max - 1) {
                        result.append('\\');
                    }
                    result.append(ch);
                    break;
                default:
                    if (mustEscapeCharacter(ch)) {
                        String hex = Integer.toHexString(ch).toUpperCase(Locale.US);
                        switch (hex.length()) {
                            case 1:
                                result.append("\\u000");
                                break;
                            case 2:
                                result.append("\\u00");
                                break;
                            case 3:
                                result.append("\\u0");
                                break;
                            case 4:
                                result.append("\\u");
                                break;
                            default:
                                break;
                        }
                        result.append(hex);
                        break;
                    }
                    result.append(ch);
                    break;
            }

            prevChar = ch;
        }

        return result.toString();
    }

    private boolean mustEscapeCharacter(char ch) {
        if (ch < 0x20) {
            return true;
        }

        if ("US-ASCII".equals(charsetName) || "ISO-8859-1".equals(charsetName)) {
            return ch > 0x7F;
        }

        return false;
    }

    public void setEscapedSolidus(boolean escapedSolidus) {
        this.escapedSolidus = escapedSolidus;
    }
}

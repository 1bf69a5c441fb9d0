// Stand-in for the JSON reader's single-quoted string value (not published); written for this
// module from its callers.
package com.org.json;

/**
 * A string value that the text held in single quotes; toString() gives its decoded text.
 */
public class JSONSQString {

    private final String text;

    public JSONSQString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

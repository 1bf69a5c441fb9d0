package org.brarimex.filters3.json.filter2.plural;

/**
 * Plain text outside ICU braces.
 */
public class Text {

    private String text;

    /**
     * Stored as given; no escaping or brace check is applied.
     */
    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

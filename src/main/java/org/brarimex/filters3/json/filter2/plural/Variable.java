package org.brarimex.filters3.json.filter2.plural;

/**
 * An ICU placeholder such as {name}, braces included.
 */
public class Variable {

    private String text;

    /**
     * Stored as given, with no check that it begins and ends with a brace.
     */
    public Variable(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

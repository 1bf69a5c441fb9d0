package org.brarimex.filters3.json.filter2.plural;

/**
 * The text of one ICU select or plural option.
 */
public class SelectOption {

    private String content;

    /**
     * Stored as given, with no check for braces or ICU syntax.
     */
    public SelectOption(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

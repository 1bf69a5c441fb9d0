package org.brarimex.filters3.json.filter2.plural;

/**
 * ICU syntax around the options: keywords, keys and braces.
 */
public class SelectStatement {

    private String statement;

    /**
     * Stored as given; one statement may hold several pieces of syntax, e.g. "} other {".
     */
    public SelectStatement(String statement) {
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}

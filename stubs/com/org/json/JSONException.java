// Stand-in for the error type of the JSON reader the module is built on (not published); written
// for this module from its callers.
package com.org.json;

/**
 * A syntax error in JSON text, or a value of the wrong type asked for.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}

// Stand-in for the locale type of the foundation library (not published); written for this module
// from its callers.
package org.brarimex.foundation.locale;

/**
 * A language made from its code, such as en-US, which the XLIFF document holds.
 */
public class Locale {

    private final String code;

    public Locale(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

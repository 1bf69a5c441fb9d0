// Stand-in for the extraction support factory of the filter framework (not published); written
// for this module from its callers.
package org.brarimex.filters3.extraction;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;

/**
 * Makes the ExtractionSupport for a pair of languages; the stand-in has one rule for all.
 */
public class ExtractionSupportFactory {

    public ExtractionSupport getExtractionSupport(Locale source, Locale target, Configuration configuration) {
        return new ExtractionSupport();
    }
}

// Stand-in for the XLIFF constants of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.xliff;

import java.util.regex.Pattern;

/**
 * Constants of the XLIFF model.
 */
public class XliffConstants {

    /**
     * The mark of a paragraph in the skeleton, group 1 its id. U+FDD0 and U+FDD1 are
     * noncharacters, kept for internal use, so JSON text never holds them.
     */
    public static final Pattern re_skeletonPids = Pattern.compile("\uFDD0([0-9]+)\uFDD1");
}

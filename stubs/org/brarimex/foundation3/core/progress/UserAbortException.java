// Stand-in for the abort signal of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.core.progress;

/**
 * Thrown when the user ends a run.
 */
public class UserAbortException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}

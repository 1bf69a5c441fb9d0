/*
 * Unchecked exception that stops an HTML preview, carrying either a message or the cause that
 * ended it.
 */
package org.brarimex.filters3.json.htmlpreview;

/**
 * Ends the creation of an HTML preview.
 */
public class HtmlPreviewAbortException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HtmlPreviewAbortException(String message) {
        super(message);
    }

    public HtmlPreviewAbortException(Throwable cause) {
        super(cause);
    }
}

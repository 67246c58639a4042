// Stand-in for NewPipe Extractor's ExtractionException (only the members this app calls).
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) { super(message); }
    public ExtractionException(String message, Throwable cause) { super(message, cause); }
    public ExtractionException(Throwable cause) { super(cause); }
}

// Stand-in for the maker's platform OXException: the checked exception of the platform.
package com.calralia.exception;

public class OXException extends Exception {

    private static final long serialVersionUID = 1L;

    public OXException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

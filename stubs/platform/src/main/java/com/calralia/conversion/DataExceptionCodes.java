// Stand-in for the maker's platform DataExceptionCodes: codes that create an OXException.
package com.calralia.conversion;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.calralia.exception.OXException;

public enum DataExceptionCodes {

    ERROR("Error"),
    INVALID_ARGUMENT("Invalid argument");

    DataExceptionCodes(final String message) {
        m_message = message;
    }

    /**
     * The message is built from the arguments; a Throwable argument becomes the cause.
     */
    public OXException create(final Object... args) {
        Throwable cause = null;

        if (null != args) {
            for (final Object curArg : args) {
                if (curArg instanceof Throwable) {
                    cause = (Throwable) curArg;
                    break;
                }
            }
        }

        final String details = (null == args) ? "" :
            Arrays.stream(args).map(arg -> (arg instanceof Throwable) ? ((Throwable) arg).getMessage() : arg).map(String::valueOf).collect(Collectors.joining(", "));

        return new OXException(details.isEmpty() ? m_message : (m_message + ": " + details), cause);
    }

    private final String m_message;
}

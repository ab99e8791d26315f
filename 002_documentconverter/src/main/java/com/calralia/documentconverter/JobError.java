package com.calralia.documentconverter;

import java.util.function.Consumer;

/**
 * TIMEOUT is kept apart from GENERAL, as the MBean error counters are. The error code of a value
 * is its declaration index, so NONE is 0 and GENERAL is 1.
 */
public enum JobError
{
    NONE, GENERAL, TIMEOUT, PASSWORD, NO_CONTENT, MAX_SOURCESIZE, DISPOSED, UNSUPPORTED, OUT_OF_MEMORY, PDFTOOL, MAX_QUEUE_COUNT, QUEUE_TIMEOUT;

    public int errorCode() {
        return ordinal();
    }

    /**
     * Maps a JobError, an error code number or its string to the JobError; null gives NONE and
     * an unknown code GENERAL.
     */
    public static JobError fromObject(Object obj) {
        if (null == obj) {
            return NONE;
        } else if (obj instanceof JobError) {
            return (JobError) obj;
        }
        try {
            final int errorCode = (obj instanceof Number) ? ((Number) obj).intValue() : Integer.parseInt(obj.toString().trim());
            return ((errorCode >= 0) && (errorCode < values().length)) ? values()[errorCode] : GENERAL;
        } catch (NumberFormatException e) {
            return GENERAL;
        }
    }

    public static void forEach(Consumer<JobError> consumer) {
        for (JobError curJobError : values()) {
            consumer.accept(curJobError);
        }
    }
}

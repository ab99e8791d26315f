package com.calralia.documentconverter.impl.api;

/**
 * Lifecycle state of a job; INVALID and NEW come before scheduling.
 */
public enum JobStatus {
    INVALID,
    NEW,
    SCHEDULED, // Job has been sent to a converter engine
    RUNNING, // Job is running in a converter engine
    FINISHED, // Job has finished successfully
    ERROR, // Job has finished with an error
    REMOVED // Job has been removed
};

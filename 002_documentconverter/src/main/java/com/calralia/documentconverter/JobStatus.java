/*
 * Job states that the job processor reports through getJobStatus.
 */
package com.calralia.documentconverter;

public enum JobStatus
{
    INVALID, NEW, SCHEDULED, READY, RUNNING, FINISHED, ERROR, REMOVED
}

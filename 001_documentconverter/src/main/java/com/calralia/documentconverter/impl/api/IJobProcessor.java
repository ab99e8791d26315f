/*
 * Contract for scheduling jobs under a hash with a priority and status listener, removing jobs by
 * hash, and managing job status change listeners.
 */
package com.calralia.documentconverter.impl.api;

import com.calralia.documentconverter.JobPriority;

public interface IJobProcessor {
    String scheduleJob(IJob job, JobPriority jobPriority, IJobStatusListener statusListener, String hash);
    boolean removeJob(String hash);
    boolean removeScheduledJob(String hash);

    void addJobStatusChangeListener(IJobStatusListener listener);
    void removeJobStatusChangeListener(IJobStatusListener listener);
};

/*
 * Prioritised job queue: init with backend descriptors, then addJob returns a string id used for
 * status lookup or removal until terminate.
 */
package com.calralia.documentconverter;

public interface IJobProcessor
{
    boolean init(BackendDescriptor[] _descriptors);
    String addJob(IJob _job, JobPriority _priority, IJobStatusListener _listener);
    void removeJob(String _jobId);
    void addJobStatusChangeListener(IJobStatusListener _listener);
    void removeJobStatusChangeListener(IJobStatusListener _listener);
    JobStatus getJobStatus(String _jobId);

    void terminate();
    boolean isTerminated();
}

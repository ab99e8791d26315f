/*
 * Callback that receives a job id and its new status.
 */
package com.calralia.documentconverter;

public interface IJobStatusListener
{
    void statusChanged(String _jobId, Object _status);
}

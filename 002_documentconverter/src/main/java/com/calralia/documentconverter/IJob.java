/*
 * A unit of work identified by a hash. It takes job properties, collects result properties, and
 * runs in execute against an IInstance, which may throw UNO DisposedException, interruption or IO
 * errors.
 */
package com.calralia.documentconverter;

import com.sun.star.lang.DisposedException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public interface IJob
{
    // document properties
    String getHash();

    // job meta info
    void   addJobProperties(HashMap<String, Object> _jobProperties);
    HashMap<String, Object> getJobProperties();
    void   addResultProperties(HashMap<String, Object> _resultProperties);
    HashMap<String, Object> getResultProperties();

    boolean execute(IInstance _instance) throws DisposedException, InterruptedException, IOException, MalformedURLException, Exception;
}

/*
 * Contract for a conversion job: it names the backend it needs, runs against an engine context
 * yielding a ConverterStatus, can be killed, and carries a hash with job and result property maps.
 */
package com.calralia.documentconverter.impl.api;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public interface IJob {
    public BackendType backendTypeNeeded();

    public ConverterStatus execute(Object engineContext) throws InterruptedException, IOException, MalformedURLException, Exception;
    public void kill() throws Exception;

    public String getHash();
    public void addJobProperties(HashMap<String, Object> properties);
    public HashMap<String, Object> getJobProperties();
    public void addResultProperties(HashMap<String, Object> properties);
    public HashMap<String, Object> getResultProperties();
}

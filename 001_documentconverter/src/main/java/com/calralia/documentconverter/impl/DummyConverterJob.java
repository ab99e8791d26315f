package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.impl.api.BackendType;
import com.calralia.documentconverter.impl.api.ConverterStatus;
import com.sun.star.lang.DisposedException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.UUID;

//============================================================================
abstract class DummyConverterJob extends ConverterJob {
    // -------------------------------------------------------------------------
    public DummyConverterJob(HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
        super(jobProperties, resultProperties);
    }

    // - Implementation of base class ConverterJob ---------------------------
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    abstract public BackendType backendTypeNeeded();

    // -------------------------------------------------------------------------
    @Override
    public String getHash() {
        // The hash is built once per instance and reused on later calls. It starts with a random
        // UUID, so two dummy jobs get different hashes and do not share cache entries. Its form is
        // the UUID, an underscore, the backend short name and "#1".
        if (null == m_cacheHash) {
            final String inputFileHash = UUID.randomUUID().toString();
            if (null != inputFileHash) {
                final StringBuilder strBuilder = new StringBuilder(inputFileHash);
                strBuilder.append('_').append(BackendType.getShortName(backendTypeNeeded()));
                strBuilder.append('#').append(1);                                                            // All dummies are of type '1'
                setHash(strBuilder);
            }
        }
        return m_cacheHash;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    protected ConverterStatus doExecute(Object jobExecutionData) throws DisposedException, InterruptedException, IOException, MalformedURLException {
        final long startTime = System.currentTimeMillis();
        // Each sleep lasts 110% of the configured engine timeout. Multiplying before dividing
        // keeps integer precision: 1005 ms gives 1105 ms, whereas dividing first would give 1100
        // ms.
        final long maxExecutionTime = ServerManager.get().getServerConfig().ENGINE_JOB_EXECUTION_TIMEOUT_MILLISECONDS * 110 / 100;
        long maxExecutionCycleCount = 10;
        // With a 60000 ms timeout, each sleep is 66000 ms, and the loop stops once more than
        // 660000 ms have elapsed, roughly ten cycles; OK is then returned.
        while (System.currentTimeMillis() - startTime <= maxExecutionCycleCount * maxExecutionTime) {
            ServerManager.sleepThread(maxExecutionTime, false);
            // dummy job is still running, i.e. the watchdog did not terminate it in time
            if (ServerManager.isLogTrace()) {
                final StringBuilder traceMsgBuilder = new StringBuilder("DC dummyJob has not been terminated by watchdog in time: ");
                traceMsgBuilder.append(this.getClass().getName()).append(" (running for: ").append(System.currentTimeMillis() - startTime).append("ms)");
                ServerManager.logTrace(traceMsgBuilder.toString());
            }
        }
        return ConverterStatus.OK;
    }
}
//============================================================================

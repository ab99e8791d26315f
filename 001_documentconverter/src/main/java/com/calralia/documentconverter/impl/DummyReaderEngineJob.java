/*
 * Dummy job bound to the reader engine backend; sleeping and hash generation come from
 * DummyConverterJob, and only the backend choice is made here.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.impl.api.BackendType;

import java.util.HashMap;

//============================================================================
public class DummyReaderEngineJob extends DummyConverterJob {
    // -------------------------------------------------------------------------
    public DummyReaderEngineJob(HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
        super(jobProperties, resultProperties);
    }

    // - Implementation of base class DummyConverterJob -------------------------------------------------------------------------
    @Override
    public BackendType backendTypeNeeded() {
        // Determines the backend short name embedded in this job's hash.
        return BackendType.READERENGINE;
    }
}
//============================================================================

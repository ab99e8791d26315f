package com.calralia.documentconverter;

/**
 * TIMEOUT is kept apart from GENERAL, as the MBean error counters are.
 */
public enum JobError
{
    NONE, GENERAL, TIMEOUT
}

/*
 * Callback receiving a job hash and an untyped parameter on status changes.
 */
package com.calralia.documentconverter.impl.api;

public interface IJobStatusListener {
    void statusChanged(String hash, Object param);
}

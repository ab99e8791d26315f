/*
 * Reports engine counts; both default methods return zero, so an implementation that overrides
 * neither reports no engines and none running.
 */
package com.calralia.documentconverter.impl;

//============================================================================
public interface EngineStatus {
    // -------------------------------------------------------------------------
    default public int getTotalCount() { return 0; };
    default public int getRunningCount() { return 0; };
}
//============================================================================

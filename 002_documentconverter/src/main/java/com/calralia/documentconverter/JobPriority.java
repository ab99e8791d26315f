/*
 * Job priorities ordered from BACKGROUND, the lowest, up to INSTANT.
 */
package com.calralia.documentconverter;

public enum JobPriority
{
    BACKGROUND, LOW, MEDIUM, HIGH, INSTANT;

    public static JobPriority lowest() {
        return BACKGROUND;
    }
}

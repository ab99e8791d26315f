package com.calralia.documentconverter;

/**
 * Declaration order sets ordinal() and compareTo, so reordering changes both.
 */
public enum JobPriority
{
    LOW, MEDIUM, HIGH, INSTANT
}

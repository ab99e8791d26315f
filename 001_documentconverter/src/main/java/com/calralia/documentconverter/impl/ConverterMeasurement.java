package com.calralia.documentconverter.impl;

/**
 * The kind of measurement a converter job belongs to.
 */
enum ConverterMeasurement {
    /**
     * This is the only kind, so every converter job belongs to it.
     */
    GENERIC_CONVERSION
}

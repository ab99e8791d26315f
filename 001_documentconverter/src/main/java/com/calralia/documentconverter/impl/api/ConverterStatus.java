package com.calralia.documentconverter.impl.api;

/**
 * Outcome of one conversion run; only ERROR marks the result as unusable.
 */
public enum ConverterStatus {
    OK, // Converter has finished without errors
    OK_WITH_ENGINE_ERROR, // Converter has finished with recoverable errors
    ERROR // Converter has finished with errors that lead to an unusable result
};

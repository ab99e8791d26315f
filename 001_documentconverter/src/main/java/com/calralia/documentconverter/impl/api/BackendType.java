/*
 * Names the two conversion backends, with a display name from toString and a two-letter short name
 * from getShortName; toString returns PDFTool for every value other than READERENGINE.
 */
package com.calralia.documentconverter.impl.api;

public enum BackendType {
    READERENGINE,
    PDFTOOL;
    @Override
    public String toString() {
        return ((READERENGINE == this) ? "ReaderEngine" : "PDFTool");
    }

    public static String getShortName(BackendType backendType) {
        String ret = null;
        switch( backendType ) {
            case READERENGINE:
                ret = "re";
                break;

            case PDFTOOL:
                ret = "pt";
                break;

            default:
                ret = "no";
                break;
        }
        return ret;
    }
};

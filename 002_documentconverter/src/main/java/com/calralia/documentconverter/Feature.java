/*
 * Named capabilities that callers can query through IManager.hasFeature.
 */
package com.calralia.documentconverter;

public enum Feature
{
    DOCUMENTCONVERTER, SHAREPOINT_PDFCONVERSION, REMOTE_DOCUMENTCONVERTER
}

package com.calralia.documentconverter;

/**
 * The kind of remote server a request goes to.
 */
public enum ServerType {
    DOCUMENTCONVERTER, CACHESERVER
}

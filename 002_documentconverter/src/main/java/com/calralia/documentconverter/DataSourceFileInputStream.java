package com.calralia.documentconverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads the serialized object of a request's file part. When that object is a Long header, the
 * document bytes that follow it are read from this stream as well.
 */
public class DataSourceFileInputStream extends ObjectInputStream {

    public DataSourceFileInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}

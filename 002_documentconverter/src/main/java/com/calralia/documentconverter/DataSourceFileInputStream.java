package com.calralia.documentconverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Reads the serialized object of a request's file part or of a remote cache's answer. When that
 * object is a Long header, the document bytes that follow it are read from this stream as well.
 */
public class DataSourceFileInputStream extends ObjectInputStream {

    /**
     * The classes a serialized object from the network may be made of: the converter's own types,
     * the java.lang values and the HashMap of a cache entry's result properties (whose reading
     * checks a Map.Entry array). Arrays of primitives such as byte[] pass too; every other class
     * is refused.
     */
    private static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter("com.calralia.documentconverter.**;java.lang.*;java.util.HashMap;java.util.Map$Entry;!*");

    public DataSourceFileInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
        // Must be set before the first readObject. ObjectInputStream throws IllegalStateException
        // once an object has been read or a filter is already set. The patterns are tried in order
        // and the first match decides, so !* must stay last.
        setObjectInputFilter(SERIAL_FILTER);
    }
}

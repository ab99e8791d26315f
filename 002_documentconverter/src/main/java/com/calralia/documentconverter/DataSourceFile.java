package com.calralia.documentconverter;

import java.io.Serializable;

/**
 * Serializable holder of a source document's bytes, sent as the file part of a request.
 */
public class DataSourceFile implements Serializable {

    /**
     * Fixed so that both sides of a request deserialize the same class version.
     */
    private static final long serialVersionUID = 4153870245915306147L;

    public DataSourceFile(byte[] dataSinkBuffer) {
        // Stored, not copied.
        m_dataSinkBuffer = dataSinkBuffer;
    }

    public byte[] getDataSinkBuffer() {
        return m_dataSinkBuffer;
    }

    // - Members ---------------------------------------------------------------

    private final byte[] m_dataSinkBuffer;
}

/*
 * Serializable contract for one cached conversion result identified by its hash: result
 * properties, content as bytes or a file, persistent directory and size, access time, validity,
 * clearing and persisting updated properties.
 */
package com.calralia.documentconverter.impl.api;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public interface ICacheEntry extends Serializable {
    public boolean isValid();
    public void clear();
    public String getHash();
    public HashMap<String,Object> getResultProperties();
    public byte[] getResultContent();
    public File getResultFile();
    public File getPersistentDirectory();
    public long getPersistentSize();
    public Date getAccessTime();
    public boolean updateAndMakePersistent(HashMap<String,Object> resultProperties);
};

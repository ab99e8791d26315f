package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.Properties;
import com.calralia.documentconverter.impl.api.ICacheEntry;
import com.calralia.documentconverter.impl.api.ICacheHashFileMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * One cached conversion result. Its entry directory, given by the hash file mapper, holds the file
 * "properties" (the result property map, written with an ObjectOutputStream) and the file "result"
 * (the result bytes). Properties and content are read when the entry is created, so that the
 * serialized form of an entry carries hash, properties and content; the directory is not part of
 * it.
 */
public class CacheEntry implements ICacheEntry {

    /**
     * Changing this value makes entries serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = -6385172047013478722L;

    // -------------------------------------------------------------------------

    private CacheEntry(@NonNull String hash, @NonNull File persistentDir) {
        m_hash = hash;
        m_persistentDir = persistentDir;
    }

    /**
     * Writes properties and content into the entry directory of the hash.
     *
     * @return The new entry or null if it could not be written.
     */
    public static CacheEntry createAndMakePersistent(ICacheHashFileMapper hashFileMapper, String hash, HashMap<String, Object> resultProperties, byte[] resultContent) {
        // The hash is checked before it is mapped to a directory so that it cannot name a path
        // outside the cache root.
        if ((null == hashFileMapper) || !implIsValidHash(hash)) {
            return null;
        }

        final CacheEntry ret = new CacheEntry(hash, hashFileMapper.mapHashToFile(hash));

        // On a failed write implMakePersistent has already deleted the entry directory.
        return ret.implMakePersistent(resultProperties, resultContent) ? ret : null;
    }

    /**
     * Reads properties and content of an existing entry directory. A file that cannot be read
     * leaves the corresponding member null, which makes the entry invalid.
     *
     * @return The entry or null if the entry directory does not exist.
     */
    public static CacheEntry createFrom(ICacheHashFileMapper hashFileMapper, String hash) {
        if ((null == hashFileMapper) || !implIsValidHash(hash)) {
            return null;
        }

        final File persistentDir = hashFileMapper.mapHashToFile(hash);

        // A missing directory gives null, while a directory with missing or broken files gives an
        // invalid entry.
        if (!persistentDir.isDirectory()) {
            return null;
        }

        final CacheEntry ret = new CacheEntry(hash, persistentDir);

        ret.m_resultProperties = implReadProperties(new File(persistentDir, Properties.PROP_CACHE_PROPERTIES_FILENAME));

        try {
            ret.m_resultContent = FileUtils.readFileToByteArray(new File(persistentDir, Properties.PROP_CACHE_RESULT_FILENAME));
        } catch (Exception e) {
            ret.m_resultContent = null;
        }

        return ret;
    }

    // - ICacheEntry -----------------------------------------------------------

    @Override
    public boolean isValid() {
        // An empty result is invalid as well, matching CacheEntryReference.isValid, which requires
        // a result file length above 0.
        return implIsValidHash(m_hash) && (null != m_resultProperties) && (null != m_resultContent) && (m_resultContent.length > 0);
    }

    @Override
    public void clear() {
        // After deserialization the transient directory is null, so this deletes nothing.
        if (null != m_persistentDir) {
            FileUtils.deleteQuietly(m_persistentDir);
        }
    }

    @Override
    public String getHash() {
        return m_hash;
    }

    @Override
    public HashMap<String, Object> getResultProperties() {
        return m_resultProperties;
    }

    @Override
    public byte[] getResultContent() {
        return m_resultContent;
    }

    @Override
    public File getResultFile() {
        return (null != m_persistentDir) ? new File(m_persistentDir, Properties.PROP_CACHE_RESULT_FILENAME) : null;
    }

    @Override
    public File getPersistentDirectory() {
        return m_persistentDir;
    }

    @Override
    public long getPersistentSize() {
        // Returns 0 for a deserialized entry or a directory that no longer exists.
        return ((null != m_persistentDir) && m_persistentDir.isDirectory()) ? Cache.calculateDirectorySize(m_persistentDir) : 0;
    }

    @Override
    public Date getAccessTime() {
        // The access time is the directory's modification time, which implMakePersistent and
        // CacheEntryReference.touch set.
        return (null != m_persistentDir) ? new Date(m_persistentDir.lastModified()) : null;
    }

    /**
     * Takes the byte array under PROP_RESULT_BUFFER as content and the remaining serializable
     * properties, except files and streams, as result properties and writes both.
     */
    @Override
    public boolean updateAndMakePersistent(HashMap<String, Object> resultProperties) {
        if ((null == resultProperties) || (null == m_persistentDir)) {
            return false;
        }

        final HashMap<String, Object> properties = new HashMap<>(resultProperties);
        // The buffer is removed from a copy, so the content is not also written into the
        // properties file and the caller's map is left unchanged. A missing or non-byte[] buffer
        // returns false and writes nothing.
        final Object resultBuffer = properties.remove(Properties.PROP_RESULT_BUFFER);

        return (resultBuffer instanceof byte[]) && implMakePersistent(properties, (byte[]) resultBuffer);
    }

    // - Implementation --------------------------------------------------------

    private boolean implMakePersistent(HashMap<String, Object> resultProperties, byte[] resultContent) {
        if (null == resultContent) {
            return false;
        }

        // Only Serializable values that are not files are kept; other values are dropped silently.
        final HashMap<String, Object> properties = new HashMap<>((null != resultProperties) ? resultProperties.size() : 8);

        if (null != resultProperties) {
            for (final Map.Entry<String, Object> curEntry : resultProperties.entrySet()) {
                final Object curValue = curEntry.getValue();

                if ((curValue instanceof Serializable) && !(curValue instanceof File)) {
                    properties.put(curEntry.getKey(), curValue);
                }
            }
        }

        try {
            // Fails if a plain file stands where the directory should be.
            FileUtils.forceMkdir(m_persistentDir);

            try (final ObjectOutputStream objOutputStm = new ObjectOutputStream(new BufferedOutputStream(FileUtils.openOutputStream(new File(m_persistentDir, Properties.PROP_CACHE_PROPERTIES_FILENAME))))) {
                objOutputStm.writeObject(properties);
            }

            FileUtils.writeByteArrayToFile(new File(m_persistentDir, Properties.PROP_CACHE_RESULT_FILENAME), resultContent);

            // overwriting files leaves the directory time as it is
            m_persistentDir.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {
            ServerManager.logExcp(e);
            // Any failure deletes the whole directory so that no entry is left with only one of
            // its two files; earlier content of the entry is lost as well.
            FileUtils.deleteQuietly(m_persistentDir);
            return false;
        }

        // The members change only after both files have been written.
        m_resultProperties = properties;
        m_resultContent = resultContent;

        return true;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> implReadProperties(@NonNull File propertiesFile) {
        try (final InputStream inputStm = new BufferedInputStream(FileUtils.openInputStream(propertiesFile));
             final ObjectInputStream objInputStm = new ObjectInputStream(inputStm)) {
            final Object readObj = objInputStm.readObject();

            // A corrupt or unreadable file, or an object that is not a HashMap, gives null, which
            // makes the entry invalid.
            return (readObj instanceof HashMap) ? (HashMap<String, Object>) readObj : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The hash names a directory below the cache root, so it must not contain a path separator or
     * be a relative path step.
     */
    private static boolean implIsValidHash(String hash) {
        // Examples: "../x" fails the '/' check, a name containing '\\' on Windows fails the
        // separator check, and ".." itself fails the last check.
        return Cache.isValidHash(hash) && (hash.indexOf('/') < 0) && (hash.indexOf(File.separatorChar) < 0) && !"..".equals(hash);
    }

    // - Members ---------------------------------------------------------------

    private final String m_hash;
    private HashMap<String, Object> m_resultProperties = null;
    private byte[] m_resultContent = null;
    private final transient File m_persistentDir;
}

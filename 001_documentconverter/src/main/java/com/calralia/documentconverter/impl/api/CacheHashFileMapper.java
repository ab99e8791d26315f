/*
 * Maps a cache hash string to a file below a root directory, adding up to four directory levels
 * named by bytes of the string's hashCode so entries spread over subdirectories. The root path is
 * normalized once in the constructor. Each mapping borrows a StringBuilder from a static pool that
 * all instances share under a lock, and hands it back afterwards.
 */
package com.calralia.documentconverter.impl.api;

import com.calralia.documentconverter.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class CacheHashFileMapper implements ICacheHashFileMapper {

	// ---------------------------------------------------------------------------------------

    private static final char PATH_DELIMITER = File.separatorChar;

	// ---------------------------------------------------------------------------------------

    private CacheHashFileMapper() {
        m_rootDir = null;
        m_rootDirString = null;
        m_depth = 0;
    }

    public CacheHashFileMapper(@NonNull File rootDir, int depth) {
        m_rootDir = rootDir;
        // Depth is clamped to 0..4, one level per hashCode byte; for example 7 becomes 4 and -1
        // becomes 0.
        m_depth = Math.min(Math.max(depth, 0), 4);

        String rootDirString = null;
        // Falls back to the absolute path when canonical resolution fails with an I/O error.
        try { rootDirString = rootDir.getCanonicalPath(); }
        catch ( IOException e ) { rootDirString = rootDir.getAbsolutePath(); }
        // Trailing separators are stripped so appends never double them; a root of just the
        // separator becomes empty, and mapped paths still start with one.
        for(; (rootDirString.length() > 0) && (rootDirString.charAt(rootDirString.length() - 1) == PATH_DELIMITER);
            rootDirString = rootDirString.substring(0, rootDirString.length() - 1));

        m_rootDirString = rootDirString;
    }

	// ---------------------------------------------------------------------------------------

    @Override
    public File mapHashToFile(@NonNull String hash) {
        final StringBuilder cacheFileNameBuilder = implAcquireStringBuilder(m_rootDirString);
        try {
            final long hashCode = Integer.toUnsignedLong(hash.hashCode());
            final int maxShift = m_depth << 3; // 8 Bit per level
            for ( int curShift = 0; curShift < maxShift; curShift+= 8) {
                // Level names take the low byte first: with depth 2 and hash "abc" (hashCode
                // 0x17862) the result is root/62/78/abc.
                cacheFileNameBuilder.append(PATH_DELIMITER).append(BYTE_TO_HEX_MAP[(int)((hashCode >> curShift) & 0xFF)]);
            }
            // The string is built before the finally block resets the builder, so the returned
            // File does not share it.
            return new File(cacheFileNameBuilder.append(PATH_DELIMITER).append(hash).toString());
        } finally { implReleaseStringBuilder(cacheFileNameBuilder); }
    }

    @Override
	public File getRootDir() {
		return m_rootDir;
	}

    @Override
	public int getDepth() {
		return m_depth;
	}

	// ---------------------------------------------------------------------------------------

	private StringBuilder implAcquireStringBuilder(@NonNull String rootDir) {
		StringBuilder ret = null;
		synchronized (STRING_BUILDERS) {
			ret = STRING_BUILDERS.poll();
		}
		// A new builder starts with capacity 512; pooled ones were emptied on release, so the root
		// is always appended to an empty builder.
		return ((null != ret ? ret : new StringBuilder(0x200)).append(rootDir));
	}

	private void implReleaseStringBuilder(@NonNull StringBuilder stringBuilder) {
		stringBuilder.setLength(0);
		synchronized (STRING_BUILDERS) {
			STRING_BUILDERS.add(stringBuilder);
		}
	}

	// ---------------------------------------------------------------------------------------

    private static final String[] BYTE_TO_HEX_MAP;
    static {
        BYTE_TO_HEX_MAP = new String[256];
        final int count = BYTE_TO_HEX_MAP.length;
        for ( int i = 0; i < count ; i++ ) {
            final String curHexValue = Integer.toHexString(i);
            BYTE_TO_HEX_MAP[i] = (curHexValue.length() < 2) ? ("0" + curHexValue) : curHexValue;
        }
    }

	// ---------------------------------------------------------------------------------------

	private final static LinkedList<StringBuilder> STRING_BUILDERS = new LinkedList<>();

	// ---------------------------------------------------------------------------------------

	private final File m_rootDir;
	private final String m_rootDirString;
    private final int m_depth;

    // ---------------------------------------------------------------------------------------
}

/*
 * Converts between cache hashes and files; defaults give the fallback root, depth zero, and a
 * file's name as its hash, or HASH_INVALID for null.
 */
package com.calralia.documentconverter.impl.api;

import java.io.File;

public interface ICacheHashFileMapper {
    public static final String HASH_INVALID = "";

	public default File getRootDir() {
		return ICache.CACHE_FALLBACK_DIR;
	}

	public default int getDepth() {
	    return 0;
	}

	public default String mapFileToHash(File file) {
	    return ((null != file) ? file.getName() : HASH_INVALID);
	}

	public File mapHashToFile(String hash);
}

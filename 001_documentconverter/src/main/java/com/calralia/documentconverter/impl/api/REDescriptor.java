package com.calralia.documentconverter.impl.api;

/**
 * Mutable reader engine settings with public fields; null blacklist or whitelist paths mean no
 * such file is used, and -1 means unlimited links.
 */
public class REDescriptor {
    /**
     * The install directory for the reader engine.
     */
    public String installPath = null;

    /**
     * The user directory for the reader engine.
     */
    public String userPath = null;

    /**
     * The maximum memory to be used by the reader engine.
     */
    public long maxVMemMB = -1;

    /**
     * The number of restart attempts after an unintended shutdown of the reader engine.
     */
    public int restartCount = 1;

    /**
     * Path to an optional blacklist file
     */
    public String blacklistFile = null;

    /**
     * Path to an optional whitelist file
     */
    public String whitelistFile = null;

    /**
     * The number of links a reader engine will try to follow in a given document. -1 denotes an unlimited number.
     */
    public int urlLinkLimit = -1;

    /**
     * An URI string that denotes a proxy that is to be used by the reader engine for network requests.
     */
    public String urlLinkProxy = null;
}

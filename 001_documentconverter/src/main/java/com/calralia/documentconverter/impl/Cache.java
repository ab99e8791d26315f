/*
 * Keeps conversion results on disk under hash-named directories and holds an in-memory index of
 * them, ordered oldest first, that drives eviction by age, entry count, cache size or free volume
 * space. A background worker first scans the cache directory, deletes invalid, expired or surplus
 * entries, indexes the rest and then enables the cache. After that it runs cleanup about once a
 * minute and uploads queued entries to the first configured remote cache. Lookups check the local
 * index, then ask each remote URL in turn and store any returned entry locally. Per-hash work is
 * serialized through ElementLocker, size counters through the Cache monitor and the index through
 * the container's own monitor.
 */
package com.calralia.documentconverter.impl;

import com.google.common.base.Throwables;
import com.calralia.documentconverter.DataSourceFileInputStream;
import com.calralia.documentconverter.HttpHelper;
import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.MutableWrapper;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.ServerType;
import com.calralia.documentconverter.TransferObject;
import com.calralia.documentconverter.impl.api.CacheDescriptor;
import com.calralia.documentconverter.impl.api.CacheHashFileMapper;
import com.calralia.documentconverter.impl.api.ICache;
import com.calralia.documentconverter.impl.api.ICacheEntry;
import com.calralia.documentconverter.impl.api.ICacheHashFileMapper;
import com.calralia.imageconverter.api.ElementLock;
import com.calralia.imageconverter.api.ElementLocker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;

// -----------------------------------------------
//  Cache
// -----------------------------------------------

public class Cache implements ICache {

    /**
     * Prepended to every log text built by implGetCacheStrBuilder and to the geometry and removal
     * log titles.
     */
    protected static final String CACHE_LOG_PREFIX = "DC cache ";
    /**
     * Initial capacity of the index map and of the list that collects references during the
     * startup scan.
     */
    protected static final int CACHE_DEFAULT_COLLECTION_CAPACITY = 256 * 1024;
    /**
     * Interval between worker cleanups; it is also the queue poll timeout, so the worker loop
     * wakes at least this often to check it.
     */
    protected static final long CACHE_CLEANUP_TIME_MILLISS = 60 * 1000;
    protected static final long CACHE_LOG_PERIOD_MILLIS = 15 * 1000;
    /**
     * Chunk size for clear() and the step at which the startup scan logs progress, e.g. after
     * 100000, 200000, ... entries.
     */
    protected static final long CACHE_CLEAR_CHUNK_ENTRY_COUNT = 100 * 1000;

    // -----------------------------------------------

    private static class OrderedHashContainer {

        public OrderedHashContainer() {
        }

        public long size() {
            long ret;

            // Every container method locks the container itself, so callers that lock
            // m_orderedContainer from outside can make several calls atomic.
            synchronized (this) {
                ret = m_orderedMap.size();
            }
            return ret;
        }

        public void clear() {
            synchronized (this) {
                m_orderedMap.clear();
            }
        }

        /**
         * The lock covers only creating the iterator over the live key set; callers must hold the
         * container's monitor while iterating, as implCleanup does, or concurrent changes make the
         * iterator fail.
         */
        Iterator<CacheEntryReference> iterator() {
            Iterator<CacheEntryReference> ret = null;

            synchronized (this) {
                ret = m_orderedMap.keySet().iterator();
            }

            return ret;
        }

        /**
         * Builds a probe reference from the hash alone for the lookup; a null hash returns false
         * without taking the lock.
         */
        boolean  contains(final String hash) {
            boolean ret = false;

            if (null != hash) {
                synchronized (this) {
                    ret = m_orderedMap.containsKey(new CacheEntryReference(hash));
                }
            }
            return ret;
        }

        CacheEntryReference get (final String hash) {
            CacheEntryReference ret = null;

            if (null != hash) {
                synchronized (this) {
                    ret = m_orderedMap.get(new CacheEntryReference(hash));
                }
            }
            return ret;
        }

        /**
         * The first key in iteration order is the one added or re-added longest ago, because
         * touchEntry removes and re-adds; returns null when the index is empty.
         */
        CacheEntryReference getFirstEntry() {
            CacheEntryReference ret = null;

            synchronized (this) {
                final Iterator<CacheEntryReference> iter = m_orderedMap.keySet().iterator();

                ret = ((null != iter) && iter.hasNext()) ? iter.next() : null;
            }
            return ret;
        }

        /**
         * The reference is stored as both key and value; a put for a key already present keeps its
         * position in the order, so moving an entry to the end needs a remove first.
         */
        void add(final CacheEntryReference cacheEntryReference) {
            if (null != cacheEntryReference) {
                synchronized (this) {
                    m_orderedMap.put(cacheEntryReference, cacheEntryReference);
                }
            }
        }

        /**
         * Returns the stored reference or null when the hash is null or not indexed.
         */
        CacheEntryReference remove(final String hash) {
            CacheEntryReference ret = null;

            if (null != hash) {
                synchronized (this) {
                    ret = m_orderedMap.remove(new CacheEntryReference(hash));
                }
            }
            return ret;
        }

        // -----------------------------------------------

        private LinkedHashMap<CacheEntryReference, CacheEntryReference> m_orderedMap = new LinkedHashMap<>(CACHE_DEFAULT_COLLECTION_CAPACITY, 0.99f);
    }

    // -----------------------------------------------

    private class CacheWorker extends Thread {

        /**
         * Keeps only URLs whose text starts with "http", which includes https; with none left, or
         * none given, the remote features stay inactive because every remote method checks the
         * array first.
         */
        public CacheWorker(final @NonNull Cache cache, final URL[] remoteUrls) {
            super("DC Cache worker");

            if (ArrayUtils.isNotEmpty(remoteUrls)) {
                m_remoteUrlStrings = Arrays.asList(remoteUrls).stream().
                    map(remoteUrl -> remoteUrl.toString()).
                    filter(remoteUrlString -> remoteUrlString.startsWith("http")).
                    toArray(String[]::new);
            } else {
                m_remoteUrlStrings = null;
            }

            ServerManager.logInfo("DC cache worker started");
        }

        @Override
        public void run() {
            // Indexing has to finish first: it ends by calling enable(), and until then the public
            // entry methods do nothing.
            implFillRuntimeCache();

            implRunWorker();

            // Runs only after terminate() has stopped the loop, and releases the no-removal holds
            // of uploads that never ran.
            implCleanupWorker();

            if (ServerManager.isLogTrace()) {
                ServerManager.logTrace("DC cache worker finished");
            }
        }

        /**
         * compareAndSet makes this a one-time action; the interrupt wakes the worker from its
         * blocking poll so the loop sees the cleared flag at once.
         */
        protected void terminate() {
            if (m_cacheWorkerRunning.compareAndSet(true, false)) {
                if (ServerManager.isLogTrace()) {
                    ServerManager.logTrace("DC cache worker started finishing");
                }
                this.interrupt();
            }
        }

        /**
         * Each queued reference gets one no-removal increment, which keeps cleanup and removeEntry
         * from deleting it until the upload is done. addEntry holds the hash lock during this
         * call, and the worker locks the hash before decrementing, so the increment always comes
         * before its matching decrement.
         */
        protected void addRemoteEntry(final @NonNull CacheEntryReference cacheEntryReference) {
            if (ArrayUtils.isNotEmpty(m_remoteUrlStrings)) {
                try {
                    m_addRemoteEntryQueue.add(cacheEntryReference);

                    cacheEntryReference.incNoRemovalFlag();

                } catch (Exception e) {
                    ServerManager.logExcp(e);
                }
            }
        }

        /**
         * Asks the remote caches in array order, skipping excluded URLs, and stops at the first
         * one that yields an entry. The received properties and content are written into this
         * cache's directory under the same hash, and that persistent copy is returned; null if no
         * remote delivers one.
         */
        protected ICacheEntry getRemoteEntry(final String hash, final String... excludeRemoteURLStrings) {
            final MutableWrapper<ICacheEntry> retWrapper = new MutableWrapper<ICacheEntry>(null);

            if (ArrayUtils.isNotEmpty(m_remoteUrlStrings) && isValidHash(hash)) {
                String hashParam = null;

                try {
                    // If encoding fails, the raw hash goes into the query instead.
                    hashParam = URLEncoder.encode(hash, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ServerManager.logExcp(e);
                }

                // The query carries the hash and this cache's UID; the target URL is appended per
                // remote below.
                final String query = new StringBuilder(256).
                    append("action=").append("getentry").
                        append("&hash=").append((null != hashParam) ? hashParam : hash).
                            append("&cuid=").append(getUID()).toString();

                // The loop ends as soon as the wrapper holds an entry or all URLs are tried; the
                // wrapper exists because the response lambda can only capture effectively final
                // locals.
                for (int i = 0; (null == retWrapper.get()) && (i < m_remoteUrlStrings.length); ++i) {
                    final String curRemoteURLString = m_remoteUrlStrings[i];

                    // The empty-array test only saves the contains scan; with no exclusions every
                    // URL is asked.
                    if ((0 == excludeRemoteURLStrings.length) || !ArrayUtils.contains(excludeRemoteURLStrings, curRemoteURLString)) {
                        final TransferObject<Serializable> transferObject = new TransferObject<Serializable>(query + "&remoteurl=" + curRemoteURLString, null);

                        try {
                            HttpHelper.get().postRequest(m_manager, new URL(curRemoteURLString + "?action=getentry"), ServerType.CACHESERVER, transferObject, (responseCode, responseInputStream, converterCookie) -> {
                                try (
                                    final ObjectInputStream objInputStream = new DataSourceFileInputStream(new BufferedInputStream(responseInputStream));
                                ) {
                                    // read and transform entry to fit into this cache
                                    final Object readObj = objInputStream.readObject();

                                    // A response object that is not an ICacheEntry is ignored, and
                                    // the next URL is tried.
                                    if (readObj instanceof ICacheEntry) {
                                        final ICacheEntry transientCacheEntry = (ICacheEntry)readObj;
                                        // A null result from making the entry persistent leaves
                                        // the wrapper empty, so the loop goes on to the next
                                        // remote.
                                        final CacheEntry persistentCacheEntry = CacheEntry.createAndMakePersistent(getHashFileMapper(), hash, transientCacheEntry.getResultProperties(), transientCacheEntry.getResultContent());

                                        if (null != persistentCacheEntry) {
                                            retWrapper.set(persistentCacheEntry);
                                        }
                                    }

                                } catch (Exception e) {
                                    // Read failures and request failures for one URL are logged
                                    // and do not stop the other URLs from being asked.
                                    ServerManager.logExcp(new Exception("DC cache worker excepted while reading cache entry from remote cache: " + curRemoteURLString, e));
                                }
                            });
                        } catch (Exception e) {
                            ServerManager.logExcp(new Exception("DC cache worker excepted while getting cache entry from remote cache: " + curRemoteURLString, e));
                        }
                    }
                }
            }

            return retWrapper.get();
        }

        /**
         * Measures heap use around the directory scan to log an approximate memory cost per
         * indexed entry; a GC is forced first so the baseline excludes garbage.
         */
        private void implFillRuntimeCache() {
            final Runtime runtime = Runtime.getRuntime();

            implGC();

            final long VMMemMaxAvailableBytes = runtime.maxMemory();
            final long VMMemUsedBeforeBytes = runtime.totalMemory() - runtime.freeMemory();

            try {

                final long startFillMillis = System.currentTimeMillis();

                ServerManager.logInfo(implGetCacheStrBuilder("worker finding, validating and adding persistent entries to runtime cache...").toString());

                implReadCacheEntryReferences();

                implGC();

                final long fillDurationMillis = System.currentTimeMillis() - startFillMillis;
                // The index is empty before the scan, because addEntry refuses work while the
                // cache is disabled, so this count equals the entries added by the scan.
                final long addedEntryCount = getEntryCount();
                final long addThroughput = implGetThroughputPerSecond(addedEntryCount, fillDurationMillis);

                ServerManager.logInfo(implGetCacheStrBuilder("worker added valid entries to runtime cache: ").append(addedEntryCount).
                    append(" (duration: ").append(fillDurationMillis/1000).append("s").
                    append(", throughput: ").append(addThroughput).append("/s)").toString());

                final long VMMemCurAvailableBytes = runtime.totalMemory();
                final long VMMemUsedAfterBytes = VMMemCurAvailableBytes - runtime.freeMemory();
                final long curEntryCount = getEntryCount();
                final long mbDivisor = 1024 * 1024;

                ServerManager.logInfo(implGetCacheStrBuilder("runtime memory overview (approx.): ").append("Max available: ").append(VMMemMaxAvailableBytes / mbDivisor).append("MB / ")
                    .append("Cur available: ").append(VMMemCurAvailableBytes / mbDivisor).append("MB / ")
                    .append("Initial use: ").append(VMMemUsedBeforeBytes / mbDivisor).append("MB / ")
                    .append("Current use: ").append(VMMemUsedAfterBytes / mbDivisor).append("MB / ")
                    .append("Cache entries: ").append(curEntryCount).append(" (max. ").append(m_maxCacheCount).append(')')
                    .append(" [approx. memory used per cache entry: ").append((long)((0l != curEntryCount) ? (double)(VMMemUsedAfterBytes - Math.min(VMMemUsedBeforeBytes, VMMemUsedAfterBytes)) / curEntryCount : 0d)).append("B]").toString());

            } catch (Exception e) {
                ServerManager.logExcp(e);
            } finally {

                // enable cache
                enable();
            }
        }

        /**
         * runFinalization and gc are only hints to the JVM, so the memory numbers logged
         * afterwards are approximate.
         */
        private void implGC() {
            final Runtime runtime = Runtime.getRuntime();

            // enforce GC to free potential unneeded memory
            runtime.runFinalization();
            runtime.gc();
        }

        /**
         * Collects one reference per hash directory, sorts them, then deletes those that are over
         * the count limit, invalid or expired and indexes the rest.
         */
        private void implReadCacheEntryReferences() {
            final ICacheHashFileMapper hashFileMapper = getHashFileMapper();

            if (null == hashFileMapper) {
                return;
            }

            final long curTimeMillis = System.currentTimeMillis();
            final long timeoutMillis = m_cacheEntryTimeoutMillis;
            final File cacheRootDir = hashFileMapper.getRootDir();
            CacheEntryReference[] cacheEntryReferenceArray = null;
            List<CacheEntryReference> cacheEntryReferenceList = new ArrayList<>(CACHE_DEFAULT_COLLECTION_CAPACITY);
            final AtomicLong foundEntryCount = new AtomicLong(0l);

            try {
                // Walking to depth + 1 means directories at the deepest level are reported to
                // visitFile rather than entered, which is why visitFile checks isDirectory to find
                // the entry directories.
                Files.walkFileTree(cacheRootDir.toPath(), EnumSet.of(FileVisitOption.FOLLOW_LINKS), m_cacheHashFileMapper.getDepth() + 1, new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(Path curPath, BasicFileAttributes curPathAttr) throws IOException {
                        final FileVisitResult ret = super.visitFile(curPath, curPathAttr);

                        if (curPathAttr.isDirectory()) {
                            // The entry directory's own name is used as the hash.
                            final CacheEntryReference curCacheEntryReference = new CacheEntryReference(hashFileMapper, curPath.getFileName().toString());

                            cacheEntryReferenceList.add(curCacheEntryReference);

                            if ((foundEntryCount.incrementAndGet() % CACHE_CLEAR_CHUNK_ENTRY_COUNT) == 0) {
                                ServerManager.logInfo(implGetCacheStrBuilder("found ").append(foundEntryCount.get()).append(" entries to add to cache. Continuing search...").toString());
                            }
                        }
                        return ret;
                    }
                });
            } catch (IOException e) {
                // An I/O error ends the walk early, but the references collected so far are still
                // processed below.
                ServerManager.logExcp(new Exception("DC cache worker excepted while reading cache entries: " + Throwables.getRootCause(e)));
            }

            cacheEntryReferenceArray = cacheEntryReferenceList.toArray(new CacheEntryReference[]{});

            if (ArrayUtils.isEmpty(cacheEntryReferenceArray)) {
                ServerManager.logInfo(implGetCacheStrBuilder("did not find any entries to add to cache: ").append(hashFileMapper.getRootDir().getAbsolutePath()).toString());
                return;
            }

            final int foundCount = cacheEntryReferenceArray.length;

            ServerManager.logInfo(implGetCacheStrBuilder("found ").append(foundCount).append(" entries. Sorting...").toString());

            // sort by least recently used
            Arrays.sort(cacheEntryReferenceArray);

            int processed = 0;
            // Keeps only the last m_maxCacheCount references of the sorted array. Example: 250000
            // found with a limit of 200000 gives startPos 50000, so the first 50000 are deleted. A
            // limit of 0 or -1 keeps all here; the cleanup run by enable() applies a limit of 0
            // afterwards.
            final int startPos = ((m_maxCacheCount > 0) && (m_maxCacheCount < foundCount)) ? (int)(foundCount - m_maxCacheCount) : 0;

            while (processed < foundCount) {
                final CacheEntryReference curCacheEntryReference = cacheEntryReferenceArray[processed];

                if ((processed < startPos) || !curCacheEntryReference.isValid(hashFileMapper)
                    || !curCacheEntryReference.isValidTimestamp(curTimeMillis, timeoutMillis)) {
                    // remove invalid or timed out entries and entries exceeding the maximum entry count
                    curCacheEntryReference.clear(hashFileMapper);
                } else {
                    implAddToCache(curCacheEntryReference);
                }

                ++processed;

                // Logs progress every 100000 processed references as a percentage of the total
                // found.
                if (0 == (processed % CACHE_CLEAR_CHUNK_ENTRY_COUNT)) {
                    ServerManager.logInfo(implGetCacheStrBuilder("processed ").append(processed).append(" / ").append(foundCount).append(" entries (")
                        .append(String.format("%.2f", (processed * 100d) / foundCount)).append("%).").toString());
                }
            }
        }

        /**
         * Runs cleanup at least CACHE_CLEANUP_TIME_MILLISS after the previous one and otherwise
         * waits on the upload queue; the poll timeout caps how late a cleanup can be.
         */
        private void implRunWorker() {
            long lastCleanupTimestampMillis = System.currentTimeMillis();

            while (m_cacheWorkerRunning.get()) {

                if ((System.currentTimeMillis() - lastCleanupTimestampMillis) >= CACHE_CLEANUP_TIME_MILLISS) {
                    cleanup();
                    lastCleanupTimestampMillis = System.currentTimeMillis();
                }

                // Checked again after cleanup so no new upload starts once terminate() has cleared
                // the flag.
                if (m_cacheWorkerRunning.get()) {
                    final CacheEntryReference curCashEntryReference;

                    try {
                        curCashEntryReference = m_addRemoteEntryQueue.poll(CACHE_CLEANUP_TIME_MILLISS, TimeUnit.MILLISECONDS);

                        if (null != curCashEntryReference) {
                            final String hash = curCashEntryReference.getHash();

                            // The hash lock makes the upload wait for any other operation on the
                            // same entry; the finally block drops the no-removal hold even if the
                            // transfer fails, so the entry becomes removable again.
                            ElementLocker.lock(hash);

                            try {
                                implTransferRemoteCacheEntry(curCashEntryReference);
                            } finally {
                                curCashEntryReference.decNoRemovalFlag();
                                ElementLocker.unlock(hash);
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Drains uploads still queued at shutdown without sending them and decrements each flag
         * down to zero, so no entry stays protected from removal.
         */
        private void implCleanupWorker() {

            synchronized (m_addRemoteEntryQueue) {

                CacheEntryReference curCashEntryReference = null;

                while (null != (curCashEntryReference = m_addRemoteEntryQueue.poll())) {
                    final String hash = curCashEntryReference.getHash();

                    ElementLocker.lock(hash);

                    try {
                        while (curCashEntryReference.isNoRemovalFlagSet()) {
                            curCashEntryReference.decNoRemovalFlag();
                        }
                    } finally {
                        ElementLocker.unlock(hash);
                    }
                }
            }
        }

        /**
         * Uploads only to the first remote URL: the entry is read back from disk, posted with
         * action, target URL and cache UID parameters, and a failure is logged without a retry.
         */
        private void implTransferRemoteCacheEntry(final @NonNull CacheEntryReference cacheEntryReference) {
            if (ArrayUtils.isNotEmpty(m_remoteUrlStrings)) {
                final HashMap<String, String> params = new HashMap<String, String>(3);

                final String cacheUrlString = m_remoteUrlStrings[0];

                // create cache entry
                final String hash = cacheEntryReference.getHash();
                final ICacheEntry cacheEntry = implCreateCacheEntry(hash);

                params.put("action", "addentry");
                params.put("remoteurl", cacheUrlString);
                params.put("cuid", Cache.this.getUID());

                final TransferObject<ICacheEntry> transferObj = new TransferObject<ICacheEntry>(
                    params,
                    cacheEntry,
                    "ICacheEntry.bin",
                    "application/octet-stream", null);

                try {
                    // send for upload
                    HttpHelper.get().postFormData(m_manager, new URL(cacheUrlString + "?action=addentry"), ServerType.CACHESERVER, transferObj, HttpHelper.TransferDataMode.BYTEARRAY_OBJECT, null);

                    if (ServerManager.isLogTrace()) {
                        ServerManager.logTrace("DC cache worker sent cache entry to remote cache",
                            new LogData[] {
                                new LogData("cacheurl", cacheUrlString),
                                new LogData("hash", hash)
                            });
                    }

                } catch (Exception e) {
                    ServerManager.logExcp(new Exception("DC cache worker excepted while sending cache entry to remote cache: " + cacheUrlString, e));
                }
            }
        }

        // - members ---------------------------------

        private final AtomicBoolean m_cacheWorkerRunning = new AtomicBoolean(true);
        /**
         * Null or empty turns off both remote lookup and remote upload.
         */
        private final String[] m_remoteUrlStrings;
        /**
         * Unbounded queue of entries waiting for upload; each element owns one no-removal
         * increment on its reference.
         */
        private final LinkedBlockingQueue<CacheEntryReference> m_addRemoteEntryQueue = new LinkedBlockingQueue<>();
    }

    // -----------------------------------------------

    public Cache(final @NonNull ServerManager manager, final @NonNull CacheDescriptor cacheDescriptor) {

        File cacheDir = null;

        long maxCacheCount = 0;
        long minFreeSize = 0;
        long maxCacheSize = 0;

        // A null or empty directory setting leaves cacheDir null, which leads to the fallback
        // directory below.
        if ((null != cacheDescriptor.cacheDirectory) && (cacheDescriptor.cacheDirectory.length() > 0)) {
            cacheDir = new File(cacheDescriptor.cacheDirectory);
        }

        // Falls back when no directory is set or it cannot be validated or created; terminate()
        // later deletes that fallback directory.
        if ((null == cacheDir) || !ServerManager.validateOrMkdir(cacheDir)) {
            ServerManager.logError(implGetCacheStrBuilder("has no valid cache directory set to work on: ").append(cacheDir).
                append(". Using cache fallback directory instead: ").append(CACHE_FALLBACK_DIR.getAbsolutePath()).toString());
            ServerManager.validateOrMkdir(cacheDir = CACHE_FALLBACK_DIR);
        }

        // Block sizes are static, so measuring here sets them for every Cache instance in the JVM.
        implCalculateBlockSizes(cacheDir);

        // Values below the floors are clamped: the free-space minimum to at least 0, count and
        // size limits to at least -1. -1 means no limit, and 0 makes cleanup evict everything.
        minFreeSize = Math.max(0l, cacheDescriptor.minimumFreeVolumeSize);
        maxCacheCount = Math.max(-1l, cacheDescriptor.maximumEntryCount);
        maxCacheSize = Math.max(-1l, cacheDescriptor.maximumPersistSize);

        // init members
        m_manager = manager;
        // The worker is created here but started only at the end, after every field it reads has
        // been set; Thread.start makes those writes visible to it.
        m_cacheWorker = new CacheWorker(this, cacheDescriptor.remoteCacheUrls);
        // The configured timeout is in seconds; a value of 0 or less turns off timeout eviction in
        // cleanup().
        m_cacheEntryTimeoutMillis = m_manager.getServerConfig().ENGINE_CACHEENTRY_TIMEOUT_SECONDS * 1000l;
        m_cacheHashFileMapper = new CacheHashFileMapper(cacheDir, cacheDescriptor.cacheDirectoryDepth);
        m_maxCacheCount = maxCacheCount;
        m_minFreeSize = minFreeSize;
        m_maxCacheSize = maxCacheSize;

        if (null != cacheDir) {
            m_volumeSize = cacheDir.getTotalSpace();
            // Starting estimate of usable volume space; later adjusted per added or removed entry
            // and refreshed from the file system in implCleanup.
            m_curFreeSize = implGetFreeVolumeSize(cacheDir);
        }

        m_cacheWorker.start();
    }

    @Override
    public String getUID() {
        // Random per instance and sent to remote caches as the cuid parameter.
        return m_cacheUID;
    }

    @Override
    public long getEntryCount() {
        return m_orderedContainer.size();
    }

    /**
     * The size counters change under the Cache monitor, so reads take it too for a consistent
     * value.
     */
    @Override
    public synchronized long getPersistentSize() {
        return m_curCacheSize;
    }

    @Override
    public synchronized long getFreeVolumeSize() {
        return m_curFreeSize;
    }

    /**
     * Age in seconds of the first entry in index order, based on its last access time; -1 when
     * empty.
     */
    @Override
    public long getOldestEntrySeconds() {
        final CacheEntryReference oldestEntry = m_orderedContainer.getFirstEntry();
        long ret = -1l;

        if (null != oldestEntry) {
            ret = (System.currentTimeMillis() - oldestEntry.getLastAccessTimeMillis()) / 1000l;
        }

        return ret;
    }

    /**
     * Removes entries from the head of the index in chunks of at most 100000; a negative count
     * means all.
     */
    @Override
    public synchronized long clear(final long count) {

        final long clearStartTimeMillis = System.currentTimeMillis();
        final long initialCount = getEntryCount();
        final boolean trace = ServerManager.isLogTrace();

        long ret = 0;

        if (initialCount > 0) {
            // A count of 0 gives zero chunks, so nothing is removed, but the summary is still
            // logged.
            final long countToRemove = (count < 0) ? initialCount : Math.min(count, initialCount);

            ServerManager.logInfo(implGetCacheStrBuilder("is cleared...: ").append(countToRemove).append(" / ").append(initialCount).toString());

            final long maxCountToRemoveInChunk = Math.min(countToRemove, CACHE_CLEAR_CHUNK_ENTRY_COUNT);
            // Rounds up. Example: 250000 to remove gives 2 + 1 = 3 chunks of 100000, 100000 and
            // 50000.
            final int chunkCount = (int)((countToRemove / CACHE_CLEAR_CHUNK_ENTRY_COUNT) + ((0 == (countToRemove % CACHE_CLEAR_CHUNK_ENTRY_COUNT)) ? 0 : 1));
            long lastChunkStartTimeMillis = clearStartTimeMillis;

            for (int i = 0; i < chunkCount; ++i) {
                final AtomicLong curRemovedCounter = new AtomicLong(0l);
                // the last chunk must not remove more than the requested count
                final long curMaxCountToRemove = Math.min(maxCountToRemoveInChunk, countToRemove - ret);
                // The fresh counter makes the predicate true for the first curMaxCountToRemove
                // entries it tests. Entries skipped as locked, or tested but kept because of their
                // no-removal flag, are not counted as removed, so the total can end below the
                // requested count.
                final long curRemovedCount = implCleanup((curCacheEntry) -> curRemovedCounter.incrementAndGet() <= curMaxCountToRemove, "CacheClear");

                ret += curRemovedCount;

                final long curNewTime = System.currentTimeMillis();
                final long curLeftCount = countToRemove - ret;
                final long curDurationMillis = curNewTime - lastChunkStartTimeMillis;
                // Throughput per chunk is measured from the end of the previous chunk.
                final long curClearThroughput = implGetThroughputPerSecond(curRemovedCount, curDurationMillis);

                lastChunkStartTimeMillis = curNewTime;

                if (trace) {
                    ServerManager.logTrace(implGetCacheStrBuilder("cleared chunk of entries: ").append(curRemovedCount)
                            .append(", ").append(curLeftCount).append(" left to remove")
                            .append(" (clear chunk duration: ").append(curDurationMillis).append("ms")
                            .append(", clear chunk throughput: ").append(curClearThroughput).append("/s)").toString());
                }
            }
        }

        final long leftCount = getEntryCount();
        final long durationMillis = System.currentTimeMillis() - clearStartTimeMillis;
        final long clearThroughput = implGetThroughputPerSecond(ret, durationMillis);

        ServerManager.logInfo(implGetCacheStrBuilder("cleared entries: ").append(ret).append(" / ").append(initialCount)
            .append(", ").append(leftCount).append(" left")
            .append(" (clear duration: ").append(durationMillis).append("ms")
            .append(", clear throughput: ").append(clearThroughput).append("/s)").toString());

        return ret;
    }

    @Override
    public synchronized void cleanup() {

        // Does nothing before the startup scan has enabled the cache or after terminate().
        if (!isEnabled()) {
            return;
        }

        final long cleanupStartTimeMillis = System.currentTimeMillis();
        boolean entriesRemoved = false;

        // The timeout pass removes head entries whose last access is at least the timeout ago, and
        // stops at the first newer one it tests.
        if (m_cacheEntryTimeoutMillis > 0l) {
            final long curTimeMillis = System.currentTimeMillis();

            if (implCleanup((curCashEntryReference) -> (curTimeMillis - curCashEntryReference.getLastAccessTimeMillis()) >= m_cacheEntryTimeoutMillis, "CacheTimeout") > 0) {
                entriesRemoved = true;
            }
        }

        // The predicate ignores the entry and stays true while any limit is exceeded. Since each
        // removal updates the counters, it stops once they fit. Example: limit 1000 with 1005
        // indexed removes five unlocked head entries. The free-volume floor applies only when the
        // size limit is -1.
        if (implCleanup((curCacheEntry) -> ((-1l != m_maxCacheCount) && (m_orderedContainer.size() > m_maxCacheCount))
            || ((-1l == m_maxCacheSize) && (m_curFreeSize < m_minFreeSize))
            || ((-1l != m_maxCacheSize) && (m_curCacheSize > m_maxCacheSize)), "CacheSize") > 0) {
            entriesRemoved = true;
        }

        if (entriesRemoved) {
            final long durationMillis = System.currentTimeMillis() - cleanupStartTimeMillis;

            // The first cleanup that removes anything logs a warning once; later ones log at info
            // level.
            if (entriesRemoved && m_constraintLimitNotReached) {
                implLogCacheGeometry(CACHE_LOG_PREFIX + "reached constraint limit for the first time", durationMillis, true);
                m_constraintLimitNotReached = false;
            } else {
                // The log text reads "disabled" when the count limit or the size limit is 0.
                final boolean cacheEnabled = ((0l != m_maxCacheSize) && (0l != m_maxCacheCount));
                implLogCacheGeometry(CACHE_LOG_PREFIX + (cacheEnabled ? "enabled" : "disabled"), durationMillis, false);
            }
        }
    }

    @Override
    public ICacheHashFileMapper getHashFileMapper() {
        return m_cacheHashFileMapper;
    }

    /**
     * Reserves a hash for a result that is being produced: it creates an empty persistent entry
     * (no properties, zero bytes) and records it in m_newEntryDeque until endNewEntry. For a hash
     * not in the index, a matching in-progress entry already in the deque blocks creation and null
     * is returned. An invalid hash or a failed creation also yields null.
     */
    @Override
    public ICacheEntry startNewEntry(final String hash) {
        ICacheEntry ret = null;

        if (isValidHash(hash)) {
            ElementLocker.lock(hash);

            try {
                boolean found = false;

                // The deque has its own monitor, separate from the index and the Cache monitor.
                if (!implContains(hash)) {
                    synchronized (m_newEntryDeque) {
                        for (final Iterator<ICacheEntry> newEntryIter = m_newEntryDeque.iterator(); !found && newEntryIter.hasNext();) {
                            if (hash.equals(newEntryIter.next().getHash())) {
                                found = true;
                            }
                        }
                    }
                }

                if (!found) {
                    final ICacheEntry newCacheEntry = CacheEntry.createAndMakePersistent(getHashFileMapper(), hash, new HashMap<String, Object>(8), new byte[0]);

                    if (null != newCacheEntry) {
                        synchronized (m_newEntryDeque) {
                            m_newEntryDeque.push(newCacheEntry);
                            ret = newCacheEntry;
                        }
                    }
                }
            } finally {
                ElementLocker.unlock(hash);
            }
        }

        return ret;
    }

    /**
     * Removes by equality only; the index and the files on disk are left as they are.
     */
    @Override
    public void endNewEntry(final ICacheEntry newCacheEntry) {
        if (null != newCacheEntry) {
            synchronized (m_newEntryDeque) {
                m_newEntryDeque.remove(newCacheEntry);
            }
        }
    }

    /**
     * Checks the local index first. An indexed entry that fails validation is deleted by
     * implCreateCacheEntry, and then the remote caches are asked. A remote entry is indexed
     * without being queued for upload again; if indexing fails, its freshly written files are
     * cleared and null is returned.
     */
    @Override
    public ICacheEntry getEntry(final String hash, final String ...excludeRemoteURLStrings) {
        ICacheEntry ret = null;

        if (isEnabled() && isValidHash(hash)) {
            ElementLocker.lock(hash);

            try {
                boolean isRemoteEntry = false;

                ret = implContains(hash) ? implCreateCacheEntry(hash) : null;

                if (null == ret) {
                    ret = m_cacheWorker.getRemoteEntry(hash, excludeRemoteURLStrings);
                    isRemoteEntry = (null != ret);
                }

                if (null != ret) {
                    if (isRemoteEntry && !addEntry(ret, false)) {
                        ret.clear();
                        ret = null;
                    } else if (ServerManager.isLogTrace()) {
                        ServerManager.logTrace(implGetCacheStrBuilder("read entry from").append(isRemoteEntry ? " remote cache" : " local cache").append(" (hash: ").append(hash).append(')').toString());
                    }
                }
            } finally {
                ElementLocker.unlock(hash);
            }
        }

        return ret;
    }

    /**
     * Indexes the entry only if the cache is enabled, the entry is valid and its hash is not yet
     * indexed; true means it was newly added. remoteTransfer also queues it for upload to the
     * first remote cache.
     */
    @Override
    public boolean addEntry(final ICacheEntry entry, final boolean remoteTransfer) {
        boolean ret = false;

        if (isEnabled() && (null != entry) && entry.isValid()) {
            final String hash = entry.getHash();

            ElementLocker.lock(hash);

            try {
                if (!implContains(hash)) {
                    final CacheEntryReference cacheEntryReference = new CacheEntryReference(getHashFileMapper(), hash);

                    implAddToCache(cacheEntryReference);

                    if (remoteTransfer) {
                        m_cacheWorker.addRemoteEntry(cacheEntryReference);
                    }

                    ret = true;
                }
            } finally {
                ElementLocker.unlock(hash);
            }
        }

        return ret;
    }

    /**
     * Deletes an indexed entry's files and adjusts the counters. Entries held by a pending upload
     * are skipped silently, and a disabled cache or an invalid hash does nothing.
     */
    @Override
    public void removeEntry(final String hash) {
        if (isEnabled() && isValidHash(hash)) {
            ElementLocker.lock(hash);

            try {
                final CacheEntryReference cacheEntryReference = m_orderedContainer.get(hash);

                // bypass deletion, if entry is currently added asychronously
                if (null != cacheEntryReference && !cacheEntryReference.isNoRemovalFlagSet()) {
                    // Index removal and counter update happen under the Cache monitor, the same
                    // lock cleanup holds, so neither sees a half-done removal.
                    synchronized (this) {
                        final CacheEntryReference entryToRemove = m_orderedContainer.remove(hash);

                        if (null != entryToRemove) {
                            implRemovedFromCache(cacheEntryReference);
                        }
                    }
                }
            } finally {
                ElementLocker.unlock(hash);
            }
        }
    }

    /**
     * Refreshes an entry's access time and moves it to the end of the index, making it the last
     * candidate for eviction; unknown hashes are ignored.
     */
    @Override
    public void touchEntry(final String hash) {
        if (isEnabled() && isValidHash(hash)) {
            ElementLocker.lock(hash);

            try {
                // Holding the container monitor makes the remove and the add a single step for
                // every other container user, since the container's methods lock the same object.
                synchronized (m_orderedContainer) {
                    final CacheEntryReference cacheEntryReference = m_orderedContainer.remove(hash);

                    if (null != cacheEntryReference) {
                        cacheEntryReference.touch(getHashFileMapper());
                        m_orderedContainer.add(cacheEntryReference);
                    }
                }
            } finally {
                ElementLocker.unlock(hash);
            }
        }
    }

    /**
     * One-time shutdown. It disables the public methods, stops and joins the worker, and drops the
     * in-memory index and in-progress list. Entry files stay on disk unless the fallback directory
     * was in use, in which case that directory is deleted as a whole.
     */
    public void terminate() {
        if (m_cacheRunning.compareAndSet(true, false)) {
            m_enabledFlag.set(false);

            // wait for cache worker to finish
            m_cacheWorker.terminate();

            // Keeps joining until the worker has ended, because an interrupt of this thread only
            // ends a single join call.
            while (m_cacheWorker.isAlive()) {
                try {
                    m_cacheWorker.join();
                } catch (InterruptedException e) {
                }
            }

            synchronized (m_newEntryDeque) {
                m_newEntryDeque.clear();
            }

            m_orderedContainer.clear();

            final File cacheDir = getHashFileMapper().getRootDir();

            if (cacheDir.equals(CACHE_FALLBACK_DIR)) {
                ServerManager.logInfo(implGetCacheStrBuilder("removing temporary fallback cache directory: ").append(cacheDir.getAbsolutePath()).toString());

                try {
                    FileUtils.forceDelete(cacheDir);
                } catch (IOException e) {
                    ServerManager.logExcp(e);
                }
            }
        }
    }

    public void enable() {
        // Only the first false-to-true switch runs cleanup, which applies the limits right after
        // the startup scan.
        if (m_enabledFlag.compareAndSet(false, true)) {
            cleanup();
        }
    }

    public boolean isEnabled() {
        return m_enabledFlag.get();
    }

    public static boolean isValidHash(final String hash) {
        // Requires at least two characters, e.g. "a" is rejected and "ab" accepted.
        return  (null != hash) && (hash.length() > 1);
    }

    // - static methods --------------------------------

    public static long calculateDirectorySize(final File directory) {
        long directorySize = 0l;

        // Any failure, such as a missing path or a non-directory, is logged and reported as size
        // 0.
        try {
            directorySize = getSizeOfBlockAlignedDirectory(directory);
        } catch (Exception e) {
            ServerManager.logExcp(e);
        }

        return directorySize;
    }

    /**
     * Get the size of the provided directory in bytes.
     * The size is computed by adding the size of all files and subfolders
     * and is block-size aligned (statically set).
     *
     * @param directory
     *            a subdirectory to get the total size from
     *
     * @return The size of the provided directory in Bytes
     *
     * @throws IllegalArgumentException
     *             if the provided argument is not a directory
     */
    public static long getSizeOfBlockAlignedDirectory(final File directory) throws IllegalArgumentException {
        long ret = 0l;

        // A null directory yields 0 instead of an exception.
        if (null != directory) {
            if (!directory.exists()) {
                final String message = directory + " does not exist";
                throw new IllegalArgumentException(message);
            }

            if (!directory.isDirectory()) {
                final String message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }

            // If listing fails, the directory counts only its own block.
            final File[] files = directory.listFiles();

            if (null != files) {
                for (File curFile : files) {
                    if (curFile.isDirectory()) {
                        ret += getSizeOfBlockAlignedDirectory(curFile);
                    } else {
                        final long curFileSize = curFile.length();

                        // Rounds each file up to whole blocks. Example with 4096-byte blocks: 5000
                        // bytes gives 1 + 1 = 2 blocks, 8192; an empty file adds 0.
                        ret += (curFileSize / m_fileBlockSize + ((0 == (curFileSize % m_fileBlockSize)) ? 0 : 1)) * m_fileBlockSize;
                    }
                }
            }

            // Each directory in the tree, the top one included, adds one directory block.
            ret += m_dirBlockSize;
        }

        return ret;
    }

    public static long getMiBSize(final long sizeBytes) {
        // Integer division truncates, e.g. 1572864 bytes gives 1.
        return sizeBytes / 1024L / 1024L;
    }

    // - protected methods -----------------------------

    protected static StringBuilder implGetCacheStrBuilder(final @NonNull String logTitle) {
        // Capacity 256 avoids regrowth for typical log lines.
        return new StringBuilder(256).append(CACHE_LOG_PREFIX).append(logTitle);
    }

    /**
     * Loads an entry from its directory: null if nothing is found, the entry if valid, and
     * otherwise its files are deleted, the reason is traced and null is returned.
     */
    protected ICacheEntry implCreateCacheEntry(final @NonNull String hash) {
        final CacheEntry cacheEntry = CacheEntry.createFrom(getHashFileMapper(), hash);
        final boolean trace = ServerManager.isLogTrace();

        if (null == cacheEntry) {
            if (trace) {
                ServerManager.logTrace(implGetCacheStrBuilder("could not find requested entry, ignoring.").append(" (hash: ").append(hash).append(')').toString());
            }
            return null;
        }

        if (cacheEntry.isValid()) {
            return cacheEntry;
        } else {
            String removeReason = null;

            final HashMap<String, Object> resultProperties = cacheEntry.getResultProperties();

            if (null == resultProperties) {
                removeReason = "cache entry properties file could not be read: " + hash;
            } else {
                final byte[] resultBuffer = cacheEntry.getResultContent();

                // With properties and content both readable, the entry failed validation for a
                // reason this code cannot name, so only the hash is logged.
                removeReason = (null == resultBuffer) ? "cache entry directory doesn't contain a readable result file" : "unkown: hash=" + hash;
            }

            cacheEntry.clear();

            if (trace) {
                ServerManager.logTrace(implGetCacheStrBuilder("found requested entry but removes it due to: ").append(removeReason).append(" (hash: ").append(hash).append(')').toString());
            }

            return null;
        }
    }

    /**
     * Indexes the reference and adds its on-disk size to the cache size while subtracting it from
     * the free-space estimate, so size limits react before the next volume query.
     */
    protected synchronized void implAddToCache(final @NonNull CacheEntryReference cacheEntryReference) {

        // set new cur size
        m_orderedContainer.add(cacheEntryReference);

        long cacheEntrySize = cacheEntryReference.getPersistentSize(getHashFileMapper());

        m_curCacheSize += cacheEntrySize;
        m_curFreeSize -= cacheEntrySize;
    }

    /**
     * Reverses implAddToCache's counter changes and then deletes the entry's files; the size is
     * read before the files are cleared.
     */
    protected synchronized void implRemovedFromCache(final CacheEntryReference cacheEntryReference) {
        if (null != cacheEntryReference) {
            final ICacheHashFileMapper hashFileMapper = getHashFileMapper();
            final long cacheEntrySize = cacheEntryReference.getPersistentSize(hashFileMapper);

            m_curCacheSize -= cacheEntrySize;
            m_curFreeSize += cacheEntrySize;

            cacheEntryReference.clear(hashFileMapper);
        }
    }

    protected boolean implContains(final @NonNull String hash) {
        return m_orderedContainer.contains(hash);
    }

    protected static long implGetThroughputPerSecond(final long count, final long durationMillis) {
        // Treats a zero duration as 1ms. Example: 5000 entries in 2500ms gives 2000/s; 5000 in 0ms
        // gives 5000000/s.
        return (long)((double)(1000 * count) / Math.max(durationMillis, 1));
    }

    // - private methods -------------------------------

    private long implCleanup(final @NonNull Predicate<CacheEntryReference> removePredicate, final @NonNull String cleanupReason) {
        // References kept because of a pending upload; they are re-added only after iteration,
        // since adding to the map while iterating it would break the iterator.
        final List<CacheEntryReference> addEntries = new ArrayList<>();
        final long oldEntryCount = getEntryCount();
        final long oldCacheSize = getPersistentSize();
        final ICacheHashFileMapper hashFileMapper = getHashFileMapper();
        // Replaces the running free-space estimate with a fresh file-system reading before the
        // predicates look at it.
        final long oldFreeSize = m_curFreeSize = implGetFreeVolumeSize(hashFileMapper.getRootDir());
        long removedEntryCount = 0;

        // Callers already hold the Cache monitor, so the lock order here is Cache, then container,
        // then hash.
        synchronized (m_orderedContainer) {
            final Iterator<CacheEntryReference> iter = m_orderedContainer.iterator();

            while (iter.hasNext()) {
                final CacheEntryReference curCashEntryReference = iter.next();
                final String curHash = curCashEntryReference.getHash();

                // A blocking lock could deadlock, because touchEntry and removeEntry hold a hash
                // lock while waiting for the container or Cache monitor; an entry that is busy is
                // skipped instead.
                if (!ElementLocker.lock(curHash, ElementLock.LockMode.TRY_LOCK)) {
                    continue;
                }

                try {

                    if (!removePredicate.test(curCashEntryReference)) {
                        // Stops at the first unlocked entry the predicate rejects, so only a
                        // leading run of the index is ever removed.
                        break;
                    }

                    iter.remove();

                    // check, if entry shall be added again (asynchronously)
                    if (curCashEntryReference.isNoRemovalFlagSet()) {
                        curCashEntryReference.touch(hashFileMapper);
                        addEntries.add(curCashEntryReference);
                    } else {
                        implRemovedFromCache(curCashEntryReference);
                        ++removedEntryCount;
                    }

                } finally {
                    ElementLocker.unlock(curHash);
                }
            }

            // add cache entries back
            for (final CacheEntryReference curEntry : addEntries) {
                m_orderedContainer.add(curEntry);
            }
        }

        // Any removal changes the estimate through implRemovedFromCache, so it is replaced by a
        // real reading.
        if (m_curFreeSize != oldFreeSize) {
            m_curFreeSize = implGetFreeVolumeSize(hashFileMapper.getRootDir());
        }

        implTraceCacheRemoval(oldEntryCount, oldCacheSize, cleanupReason);

        return removedEntryCount;
    }

    private void implLogCacheGeometry(final String logText, final long durationMillis, boolean isWarning) {
        // Logs when info logging is on, or for warnings when warn logging is on. It shows the
        // free-space pair when the size limit is -1 and the cache-size pair otherwise, matching
        // the limit cleanup enforces.
        if ((isWarning && ServerManager.isLogWarn()) || ServerManager.isLogInfo()) {
            final File cacheRootDir = getHashFileMapper().getRootDir();

            final LogData[] logData = (LogData[]) ArrayUtils.addAll(new LogData[] {
                new LogData("cacheDir", (null != cacheRootDir) ? cacheRootDir.toString() : "n/a"),
                new LogData("cur/max cacheentries", Long.toString(m_orderedContainer.size()) + " / " + Long.toString(m_maxCacheCount)),
                ((-1l == m_maxCacheSize) ? new LogData("cur/min FreeSize", getMiBSize(m_curFreeSize) + "MiB / " + getMiBSize(m_minFreeSize) + "MiB") : new LogData("cur/max cachesize", getMiBSize(m_curCacheSize) + "MiB / " + getMiBSize(m_maxCacheSize) + "MiB")),
                new LogData("duration", Long.toString(durationMillis) + "ms")
            }, m_manager.getAsyncLogData());

            if (isWarning) {
                ServerManager.logWarn(logText, null, logData);
            } else {
                ServerManager.logInfo(logText, null, logData);
            }
        }
    }

    private void implTraceCacheRemoval(final long oldEntryCount, final long oldCacheSize, final String reason) {
        if (ServerManager.isLogTrace()) {
            final long curEntryCount = m_orderedContainer.size();

            // Logs only if the entry count or the cache size actually changed.
            if (oldEntryCount != curEntryCount || oldCacheSize != m_curCacheSize) {
                ServerManager.logTrace(CACHE_LOG_PREFIX + "needed cleanup", new LogData[] {
                    new LogData("cur/old cacheentries", Long.toString(curEntryCount) + " / " + Long.toString(oldEntryCount)),
                    new LogData("cur/old cachesize", getMiBSize(m_curCacheSize) + "MiB / " + getMiBSize(oldCacheSize) + "MiB"),
                    new LogData("reason", ((null != reason) && (reason.length() > 0)) ? reason : "n/a")
                });
            }
        }
    }

    /**
     * Estimates allocation units by creating a directory and then a one-byte file and measuring
     * the drop in usable space. Where no drop shows, the 4096-byte defaults stay.
     */
    private static void implCalculateBlockSizes(final File cacheDir) {
        if (null != cacheDir) {
            final File testDir = new File(cacheDir, "test.dir");
            final File testFile = new File(cacheDir, "test.file");
            long freeSizeBefore;
            long freeSizeAfter = 0;

            try {
                // query block size for directories
                freeSizeBefore = implGetFreeVolumeSize(cacheDir);

                if (testDir.mkdir() && ((freeSizeAfter = implGetFreeVolumeSize(cacheDir)) < freeSizeBefore)) {
                    m_dirBlockSize = freeSizeBefore - freeSizeAfter;
                }

                // The reading taken after the directory was created is the baseline for the file
                // test.
                freeSizeBefore = freeSizeAfter;

                // simple dummy byte written, which might not trigger writing any bytes yet
                try (FileOutputStream oStm = new FileOutputStream(testFile)) {
                    oStm.write('x');
                    oStm.flush();
                    ServerManager.close(oStm);
                } catch (Exception e) {
                    ServerManager.logExcp(e);
                }

                // check for file size
                if (testFile.exists() && ((freeSizeAfter = implGetFreeVolumeSize(cacheDir)) < freeSizeBefore)) {
                    m_fileBlockSize = freeSizeBefore - freeSizeAfter;
                }
            } catch (Exception e) {
                ServerManager.logExcp(e);
            } finally {
                // The probe directory and file are deleted whether or not measuring worked.
                FileUtils.deleteQuietly(testDir);
                FileUtils.deleteQuietly(testFile);
            }
        }
    }

    /**
     * Reads the usable space of the file store holding the canonical path; any failure is logged
     * and 0 is returned.
     */
    private static long implGetFreeVolumeSize(final @NonNull File file) {
        try {
            return Files.getFileStore(Paths.get(file.getCanonicalPath())).getUsableSpace();
        } catch (Exception e) {
            ServerManager.logExcp(e);
        }

        return 0l;
    }

    // - members ---------------------------------------

    protected static long m_dirBlockSize = 4096;    // conservative assumption, measured size needed for non-empty directories
    /**
     * Both block sizes are static and set by implCalculateBlockSizes, so the last constructed
     * Cache's measurement applies to all instances.
     */
    protected static long m_fileBlockSize = 4096;   // conservative assumption, measured size needed for files with content

    private final String m_cacheUID = UUID.randomUUID().toString();

    private final ICacheHashFileMapper m_cacheHashFileMapper;

    protected final ServerManager m_manager;
    protected final CacheWorker m_cacheWorker;
    /**
     * Entries begun by startNewEntry and not yet ended; guarded by its own monitor, newest at the
     * head.
     */
    protected final Deque<ICacheEntry> m_newEntryDeque = new LinkedList<>();
    /**
     * Eviction order for all cleanup: the head holds the entry added or touched longest ago.
     */
    protected final OrderedHashContainer m_orderedContainer = new OrderedHashContainer();
    /**
     * A value of 0 or less turns off timeout eviction.
     */
    protected final long m_cacheEntryTimeoutMillis;
    /**
     * Makes terminate() run only once.
     */
    protected final AtomicBoolean m_cacheRunning = new AtomicBoolean(true);
    /**
     * Stays false until the startup scan ends, and is set false again by terminate().
     */
    protected final AtomicBoolean m_enabledFlag = new AtomicBoolean(false);
    /**
     * -1 means no count limit; 0 evicts every entry on cleanup.
     */
    protected final long m_maxCacheCount;
    protected final long m_minFreeSize;
    /**
     * -1 switches cleanup from the cache-size cap to the minimum free volume space.
     */
    protected final long m_maxCacheSize;
    protected long m_volumeSize = 0l;
    /**
     * Sum of the on-disk sizes of indexed entries, changed only under the Cache monitor.
     */
    protected long m_curCacheSize = 0l;
    /**
     * Estimate of usable volume space, adjusted per entry and refreshed from the file system
     * during cleanup.
     */
    protected long m_curFreeSize = 0l;
    /**
     * Cleared after the first cleanup that removes entries, so the constraint warning is logged
     * once.
     */
    protected boolean m_constraintLimitNotReached = true;
}

/*
 * Starts and supervises one headless office process for document conversion, and exposes its UNO
 * factory, context, desktop and filter factory to callers. launch clears any earlier state through
 * kill, creates a per-instance user directory and pipe name, starts the executable, and passes its
 * merged output to a ProcessReaderRunnable that calls back into implProcessTerminated when the
 * output ends. It then polls implInitConnection until the pipe answers, reads the process PID
 * through a custom service in implPrepareInstance, and registers proxy settings and a
 * URLResolveHandler in implInitializeReaderEngineServices. kill, which is synchronized, ends the
 * process tree, clears the connection fields and removes the user directory, handler temp files
 * and leftover pipe files.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.LogData;
import com.calralia.documentconverter.MutableWrapper;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.REDescriptor;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.task.XInteractionContinuation;
import com.sun.star.task.XInteractionHandler;
import com.sun.star.task.XInteractionRequest;
import com.sun.star.task.XInteractionURLResolver;
import com.sun.star.uno.AnyConverter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One object drives one process at a time; because launch begins with kill, the same object can be
 * launched again after its process has died.
 */
final class REInstance {

    // -----------------------------------------------------------------------------------------------

    final static int BEFORE_CONNECT_DELAY_MS = 250;
    /**
     * Pause between failed connection attempts in launch; with the 60000 ms limit this allows
     * roughly 120 further attempts when each attempt fails quickly.
     */
    final static int RETRY_CONNECT_TIMEOUT_MS = 500;
    /**
     * Upper bound for the connect loop, counted from just before the first BEFORE_CONNECT_DELAY_MS
     * pause; an attempt that starts just before the limit can still run past it.
     */
    final static int CONNECT_TIMEOUT_MS = 60000;

    /**
     * Drains the merged stdout/stderr of one launched process on a pool or plain thread, and
     * reports back to its REInstance once the stream reaches end of file.
     */
    private static class ProcessReaderRunnable implements Runnable {
        ProcessReaderRunnable(REInstance instance, Process process, InputStream processInputStream) {
            m_instance = instance;
            m_instanceProcess = process;
            m_processInputStream = processInputStream;
        }

        @Override
        public void run() {
            // With a null stream nothing is read and no termination callback is made.
            if (null != m_processInputStream) {
                final boolean trace = ServerManager.isLogTrace();
                try ( BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(m_processInputStream)) ) {
                    // Lines are read even when tracing is off, so the child's output is consumed
                    // for as long as the process writes it.
                    for ( String outputStr = null; null != (outputStr = bufferedReader.readLine());) {
                        // Because of the short-circuit, the filter runs only when tracing is on;
                        // it overwrites outputStr with null for dropped lines, which isNotEmpty
                        // then rejects.
                        if ( trace && StringUtils.isNotEmpty(outputStr = implFilterOutput(outputStr) )) {
                            ServerManager.logTrace("DC ReaderEngine output: " + outputStr);
                        }
                    }
                } catch (Exception e) {
                    ServerManager.logExcp(e);
                }

                ServerManager.logTrace("DC ReaderEngine instance thread finished");
                // implProcessTerminated only kills if this process is still the instance's current
                // one, so an end of stream caused by kill itself does not start a second kill.
                m_instance.implProcessTerminated(m_instanceProcess); // start exit process if still connected
                m_instance = null;
                m_instanceProcess = null;
                ServerManager.close(m_processInputStream);
            }
        }

        /**
         * Returns the line unchanged, or null for empty lines and lines containing "warn:" or
         * "Can't open storage"; for example "warn: x" gives null and "done" gives "done".
         */
        private String implFilterOutput(String outputStr) {
            String ret = null;
            if ((StringUtils.isNotEmpty(outputStr)) &&
                (-1 == outputStr.indexOf("warn:")) &&
                (-1 == outputStr.indexOf("Can't open storage")) ) {
                ret = outputStr;
            }
            return ret;
        }

        private REInstance m_instance = null;
        private Process m_instanceProcess = null;
        private InputStream m_processInputStream = null;
    }

    // -----------------------------------------------------------------------------------------------

    private static class URLResolveHandler implements XInteractionHandler {
        /**
         * The directory prefix carries the id passed in, which implInitializeReaderEngineServices
         * sets to the instance PID, e.g. 4711 gives a directory starting with "oxurl-4711-".
         */
        URLResolveHandler(@NonNull ServerManager serverManager, int tempDirId) {
            m_tempDir = serverManager.createTempDir("oxurl-" + tempDirId + "-");
        }

        @Override
        public void handle(XInteractionRequest xRequest) {
            if (null != xRequest) {
                final XInteractionContinuation[] xContinuations = xRequest.getContinuations();
                if (null != xContinuations) {
                    for (int i = 0; i < xContinuations.length; ++i) {
                        final XInteractionContinuation curContinuation = xContinuations[i];
                        // An exception in one continuation is logged and the loop goes on with the
                        // next one.
                        if (null != curContinuation) try {
                            final XInteractionURLResolver xURLResolver = UnoRuntime.queryInterface(XInteractionURLResolver.class, curContinuation);
                            if (null != xURLResolver) {
                                final String sourceURL = xURLResolver.getSourceURL();
                                // The counter is static, so file names are unique across all
                                // handlers in this JVM, not just within one temp directory.
                                final File outputFile = new File(m_tempDir, Long.toString(TEMPFILE_ID.incrementAndGet()));
                                final MutableWrapper<String> extensionWrapper = new MutableWrapper<>(null);
                                // A null result marks a failed resolve; on success resolveURL may
                                // put a file extension into extensionWrapper.
                                final File ret = ServerManager.resolveURL(sourceURL, outputFile, extensionWrapper);
                                if (null == ret) {
                                    FileUtils.deleteQuietly(outputFile);
                                } else {
                                    final String extension = extensionWrapper.get();
                                    // Example: counter value 7 and extension "png" turn
                                    // <tempDir>/7 into <tempDir>/7.png; a blank extension keeps
                                    // the name 7 and skips the rename.
                                    final File outputFileWithExtension = StringUtils.isNotBlank(extension) ? new File(outputFile.getAbsolutePath() + "." + extension) : outputFile;
                                    if (outputFile != outputFileWithExtension) {
                                        outputFile.renameTo(outputFileWithExtension);
                                    }
                                    // The target is an absolute file URL of the local copy; failed
                                    // resolves never set a target.
                                    xURLResolver.setTargetURL("file://" + outputFileWithExtension.getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            ServerManager.logExcp(e);
                        }
                    }
                }
            }
        }

        public boolean isValid() {
            // canWrite is false for a directory that does not exist, so this also covers a
            // directory that was deleted later.
            return (null != m_tempDir) && m_tempDir.canWrite();
        }

        public void kill() {
            // Removes the directory with every file resolved into it; errors are ignored by
            // deleteQuietly.
            FileUtils.deleteQuietly(m_tempDir);
        }

        /**
         * Source of temp file names shared by all handler objects.
         */
        private static final AtomicLong TEMPFILE_ID = new AtomicLong(0);
        private final File m_tempDir;

    }

    // -----------------------------------------------------------------------------------------------

    public REInstance(@NonNull ServerManager serverManager, @NonNull JobProcessor jobProcessor, @NonNull REDescriptor reDescriptor) {
        // Only stores the collaborators; no process or directory is created until launch.
        m_serverManager = serverManager;
        m_jobProcessor = jobProcessor;
        m_descriptor = reDescriptor;
    }

    // -----------------------------------------------------------------------------------------------

    public boolean launch() {
        boolean ret = false;
        // Ensures a clean start: any earlier process is ended, connection fields are cleared and
        // its user directory and pipe files are removed.
        kill();
        final String installPath = m_descriptor.installPath;
        final String userPath = m_descriptor.userPath;
        // The validity check is computed on the first call only and then reused for every
        // instance, whatever paths they pass.
        if (implIsValidInstallation(installPath, userPath)) {
            final long launchStartTime = System.currentTimeMillis();
            try {
                String uuid = null;
                // A fresh random name is drawn until no directory of that name exists; the same
                // string, "ooxserver_" plus 32 hex digits, serves as the pipe name.
                do {
                    uuid = UUID.randomUUID().toString().replaceAll("-", "");
                    m_userDirFile = new File(userPath, m_pipeName = "ooxserver_" + uuid);
                } while (m_userDirFile.exists());

                // Nothing is started unless the user directory exists or can be created; m_process
                // then stays null and the instance is killed below.
                if (ServerManager.validateOrMkdir(m_userDirFile)) {
                    final File programDirFile = new File(installPath, "program").getCanonicalFile();
                    // The profile location is handed to the office as a file URL in
                    // -env:UserInstallation, so each instance gets its own private profile.
                    final String userDirURL = "file://" + m_userDirFile.getCanonicalPath();
                    String executableName = "soffice";
                    // Any os.name containing "win" selects soffice.exe; otherwise soffice is used.
                    if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
                        executableName += ".exe";
                    }
                    m_programFile = new File(programDirFile, executableName);

                    final Vector<String> cmdVector = new Vector<>();
                    cmdVector.add(m_programFile.getCanonicalPath());
                    // The memory limit is only passed for positive values, so 0 or a negative
                    // value means no -maxvmem option.
                    if (m_descriptor.maxVMemMB > 0) {
                        cmdVector.add("-maxvmem");
                        cmdVector.add(Long.toString(m_descriptor.maxVMemMB));
                    }
                    cmdVector.add("-tmpdir");
                    cmdVector.add(m_userDirFile.getCanonicalPath());

                    if (null != m_descriptor.blacklistFile ) {
                        cmdVector.add("-blacklist");
                        cmdVector.add(m_descriptor.blacklistFile);
                    }
                    if (null != m_descriptor.whitelistFile ) {
                        cmdVector.add("-whitelist");
                        cmdVector.add(m_descriptor.whitelistFile);
                    }
                    // The link limit is always passed; the list files and the proxy are only added
                    // when set.
                    cmdVector.add("-urllinklimit");
                    cmdVector.add(Integer.toString(m_descriptor.urlLinkLimit));
                    if (null != m_descriptor.urlLinkProxy) {
                        cmdVector.add("-urllinkproxy");
                        cmdVector.add(m_descriptor.urlLinkProxy);
                    }
                    // The pipe name here must match the one implInitConnection resolves, otherwise
                    // the connect loop runs until its timeout.
                    cmdVector.add("--accept=pipe,name=" + m_pipeName + ";urp;StarOffice.ServiceManager");
                    cmdVector.add("--headless");
                    cmdVector.add("--invisible");
                    cmdVector.add("--minimized");
                    cmdVector.add("--nocrashreport");
                    cmdVector.add("--nodefault");
                    cmdVector.add("--nofirststartwizard");
                    cmdVector.add("--nologo");
                    cmdVector.add("--norestore");
                    cmdVector.add("-env:UserInstallation=" + userDirURL);
                    final ProcessBuilder procBuilder = new ProcessBuilder(cmdVector);
                    // Stderr is merged into stdout so the single reader thread sees both streams
                    // and neither pipe is left unread.
                    procBuilder.directory(m_userDirFile);
                    procBuilder.redirectErrorStream(true);
                    if (null != (m_process = procBuilder.start())) {
                        final InputStream procInputStream = m_process.getInputStream();
                        if (null != procInputStream) {
                            final ProcessReaderRunnable processReaderRunnable = new ProcessReaderRunnable(this, m_process, procInputStream);
                            // A null executor falls back to a dedicated thread, so output is
                            // always drained once the stream is available.
                            final ExecutorService readerEngineExecutorService = m_jobProcessor.getReaderEngineExecutorService();
                            if (null != readerEngineExecutorService) {
                                readerEngineExecutorService.execute(processReaderRunnable);
                            } else {
                                new Thread(processReaderRunnable).start();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Clearing m_process skips the connect phase; isConnected is then false and kill
                // below cleans up whatever was created.
                ServerManager.logExcp(e);
                m_process = null;
            }

            // check let it run for a bit and init URP connection
            if (null != m_process) {
                boolean isAlive = false;
                try {
                    // this throws an exception if the process is still alive
                    m_process.exitValue();
                } catch (IllegalThreadStateException e) {
                    isAlive = true;
                }
                if (isAlive) {
                    long startTime = System.currentTimeMillis();
                    // Example: if every attempt fails at once, attempts run at about 250 ms, 750
                    // ms, 1250 ms and so on until 60000 ms after startTime.
                    ServerManager.sleepThread(BEFORE_CONNECT_DELAY_MS, true);
                    while ((!implInitConnection()) && (System.currentTimeMillis() < (startTime + CONNECT_TIMEOUT_MS))) {
                        ServerManager.sleepThread(RETRY_CONNECT_TIMEOUT_MS, true);
                    }
                    // Runs even after a timed-out loop; implPrepareInstance checks isConnected
                    // itself and does nothing then.
                    implPrepareInstance();
                }
            }

            if (!isConnected()) {
                // A failed connection still leaves a started process and a user directory, so kill
                // is needed here to end and remove them.
                kill();
            } else if (ServerManager.isLogInfo()) {
                ServerManager.logInfo("DC ReaderEngine connected", new LogData("launchtime", new Long(System.currentTimeMillis() - launchStartTime).toString() + "ms"));
            }
        } else if (ServerManager.isLogError()) {
            // The failing path is worked out again only for the log message; the two checks mirror
            // those made in implIsValidInstallation.
            if (null == installPath || 1 > installPath.length() || !(new File(installPath)).canRead()) {
                ServerManager.logError("DC installation: install dir is not readable: " + installPath);
            } else if (null == userPath || 1 > userPath.length() || !(new File(userPath)).canWrite()) {
                ServerManager.logError("DC installation: user dir is not writable: " + userPath);
            }
        }

        if (isConnected()) {
            // Services are initialized only on success, after the PID is known, since the URL
            // handler's temp directory name uses that PID.
            implInitializeReaderEngineServices();
            ret = true;
            ServerManager.logInfo("DC ReaderEngine launched", new LogData("max.VMem MB", Long.toString(m_descriptor.maxVMemMB)));
        } else {
            ServerManager.logError("DC ReaderEngine could not be launched", new LogData("installpath", m_descriptor.installPath));
        }
        return ret;
    }

    // -----------------------------------------------------------------------------------------------

    public synchronized void kill() {
        // The process and PID are taken into locals and all connection fields cleared first, so
        // isConnected turns false at once and a later implProcessTerminated call no longer matches
        // m_process.
        Process curProcess = m_process;
        final int curPid = m_instancePid;
        m_process = null;
        m_desktop = null;
        m_serviceFactory = null;
        m_componentFactory = null;
        m_defaultContext = null;
        m_instancePid = 0;

        // kill process
        if (null != curProcess) try {
            // A kill -9 by PID is only attempted when implPrepareInstance obtained a PID; the call
            // waits for kill to finish before the finally block runs.
            if (0 != curPid) {
                // force kill(-9) the instance process by its PID
                final String pidStr = Integer.toString(curPid);
                final ProcessBuilder killProcessBuilder = new ProcessBuilder("kill", "-9", pidStr);
                killProcessBuilder.redirectErrorStream(true);
                final Process killProcess = killProcessBuilder.start();
                if (null != killProcess) {
                    killProcess.waitFor();
                }
            }
        } catch (Exception e) {
            ServerManager.logExcp(e);
        } finally {
            // the office process may run under the started one, and its PID may not be known yet
            curProcess.descendants().forEach(ProcessHandle::destroyForcibly);
            // Runs in finally, so the started process is forcibly ended even when the PID kill
            // failed or was skipped.
            curProcess.destroyForcibly();
            curProcess = null;
        }

        // cleanup user data/temp files
        FileUtils.deleteQuietly(m_userDirFile);

        // delete generated temp files for delegated URL resolve
        if (null != m_urlResolveHandler) {
            // Deletes the handler's temp directory with all resolved downloads before the
            // reference is dropped.
            m_urlResolveHandler.kill();
            m_urlResolveHandler = null;
        }

        // perform some additional cleanup
        if ( (null != m_userDirFile) && (null != m_pipeName)) {
            // Leftover pipe files are searched in /tmp, or in /var/tmp when /tmp is not writable;
            // if neither is writable this cleanup is skipped.
            File tmpDir = new File("/tmp");
            if (!tmpDir.canWrite()) {
                tmpDir = new File("/var/tmp");
            }
            if (tmpDir.canWrite()) {
                final String[] tmpDirEntries = tmpDir.list();
                if (null != tmpDirEntries) {
                    // calculate MD5 for OSL pipe file name
                    String md5String = null;
                    String userDirURL = null;
                    try {
                        userDirURL = "file://" + m_userDirFile.getCanonicalPath();
                        // The URL's chars are encoded as two bytes each, low byte first
                        // (UTF-16LE); e.g. 'f' (0x66) becomes 0x66, 0x00.
                        final char[] charArray = userDirURL.toCharArray();
                        if (charArray.length > 0) {
                            final byte[] byteArray = new byte[charArray.length << 1];
                            for (int i = 0, k = 0; i < charArray.length;) {
                                final char curChar = charArray[i++];
                                byteArray[k++] = (byte) (curChar & 0xff);
                                byteArray[k++] = (byte) ((curChar >> 8) & 0xff);
                            }
                            // Each of the 16 digest bytes is printed with %x, without padding, one
                            // after another into md5String.
                            final byte[] md5 = DigestUtils.md5(byteArray);
                            if ((null != md5) && (16 == md5.length)) {
                                try ( StringWriter md5StringWriter = new StringWriter(32) ) {
                                    try ( PrintWriter md5PrintWriter = new PrintWriter(md5StringWriter) ) {
                                        for (int i = 0; i < 16;) {
                                            md5PrintWriter.printf("%x", md5[i++]);
                                        }
                                        md5PrintWriter.flush();
                                        md5String = md5StringWriter.toString();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ServerManager.logExcp(e);
                    }

                    // check temp dir and remove all files which should have been deleted by libreoffice process
                    for (String curEntry : tmpDirEntries) {
                        // An entry is removed only if it starts with "OSL_PIPE_" and ends with
                        // either the pipe name or the computed hash string.
                        if ( curEntry.startsWith("OSL_PIPE_")  &&
                            (  curEntry.endsWith(m_pipeName) ||
                              (null != md5String) && (curEntry.endsWith(md5String)) ) ) {
                            FileUtils.deleteQuietly(new File(tmpDir, curEntry));
                        }
                    }
                }
            }
        }

        // Clearing these makes a second kill skip the pipe file cleanup, since that block needs
        // both m_userDirFile and m_pipeName.
        m_userDirFile = null;
        m_programFile = null;
        m_pipeName = null;
    }

    // -----------------------------------------------------------------------------------------------

    public boolean isDisposed() {
        // The process and PID are read together under the lock so they belong to the same launch;
        // the checks below run without holding it.
        Process curProcess = null;
        int curPid = 0;
        boolean isAlive = false;

        // query process and PID
        synchronized (this) {
            curProcess = m_process;
            curPid = m_instancePid;
        }

        if ((null != curProcess) && (0 != curPid)) {
            String pidStr = "" + curPid;
            // With a usable /proc, a readable /proc/<pid>/status counts as alive.
            if (HAS_PROCSFS) {
                // check if /proc/<pid>/status can be read
                final File procPidFile = new File("/proc/" + pidStr, "status");
                isAlive = procPidFile.canRead();
            } else try {
                // check if the PID is still listed by ps
                final ProcessBuilder psProcessBuilder = new ProcessBuilder("ps", "-p", pidStr);
                psProcessBuilder.redirectErrorStream(true);
                final Process psProcess = psProcessBuilder.start();
                if (null != psProcess) {
                    try (BufferedReader psProcessReader = new BufferedReader(new InputStreamReader(psProcess.getInputStream()))) {
                        String psProcessLine = null;
                        while ((!isAlive) && (null != (psProcessLine = psProcessReader.readLine()))) {
                            if (StringUtils.isNotEmpty(psProcessLine)) {
                                if (psProcessLine.indexOf(pidStr) != -1) {
                                    isAlive = true;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                ServerManager.logExcp(e);
            }
        }
        // Also reports disposed when there is no process or the PID is unknown (0), since isAlive
        // then stays false.
        return !isAlive;
    }

    // -----------------------------------------------------------------------------------------------

    public boolean isConnected() {
        // True only while the process and all four UNO references are set; implInitConnection and
        // kill keep these all-or-nothing.
        return (null != m_process) && (null != m_componentFactory) && (null != m_defaultContext) && (null != m_serviceFactory) && (null != m_desktop);
    }

    // -----------------------------------------------------------------------------------------------

    public int getRestartCount() {
        return m_descriptor.restartCount;
    }

    // -----------------------------------------------------------------------------------------------

    public XMultiComponentFactory getComponentFactory() {
        return m_componentFactory;
    }

    // -----------------------------------------------------------------------------------------------

    public XComponentContext getDefaultContext() {
        return m_defaultContext;
    }

    // -----------------------------------------------------------------------------------------------

    public XMultiServiceFactory getFilterFactory() {
        // Returns the object created from the FilterFactory service in implInitConnection.
        return m_serviceFactory;
    }

    // -----------------------------------------------------------------------------------------------

    public XDesktop getDesktop() {
        return m_desktop;
    }

    // -----------------------------------------------------------------------------------------------

    private boolean implInitConnection() {
        // An already connected instance returns true at once without reconnecting.
        boolean ret = isConnected();
        if (!ret) try {
            // A local UNO context is bootstrapped only to get a URL resolver, which connects to
            // the pipe named in the --accept option.
            final XComponentContext xComponentContext = Bootstrap.createInitialComponentContext(null);
            final XMultiComponentFactory xMultiComponentFactory = xComponentContext.getServiceManager();
            final Object aObjectUrlResolver = xMultiComponentFactory.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", xComponentContext);
            final XUnoUrlResolver aUrlResolver = UnoRuntime.queryInterface(XUnoUrlResolver.class, aObjectUrlResolver);
            m_componentFactory = UnoRuntime.queryInterface(XMultiComponentFactory.class, aUrlResolver.resolve("uno:pipe,name=" + m_pipeName + ";urp;StarOffice.ServiceManager"));
            if (null != m_componentFactory) {
                // The remote default context is read from the remote service manager's
                // DefaultContext property and is then used to create Desktop and FilterFactory.
                m_defaultContext = UnoRuntime.queryInterface(XComponentContext.class, UnoRuntime.queryInterface(XPropertySet.class, m_componentFactory).getPropertyValue("DefaultContext"));
                m_desktop = UnoRuntime.queryInterface(XDesktop.class, m_componentFactory.createInstanceWithContext("com.sun.star.frame.Desktop", m_defaultContext));
                m_serviceFactory = UnoRuntime.queryInterface(XMultiServiceFactory.class, m_componentFactory.createInstanceWithContext("com.sun.star.document.FilterFactory", m_defaultContext));
            }
        } catch (NoConnectException nce) { // ignore, just could not connect yet
        } catch (com.sun.star.uno.Exception e) {
            ServerManager.logExcp(e);
        } catch (Exception e) {
            ServerManager.logExcp(e);
        } finally {
            // If any of the four references is missing, all four are cleared, so a partial
            // connection never leaves isConnected true.
            if (!(ret = isConnected())) {
                m_serviceFactory = null;
                m_desktop = null;
                m_componentFactory = null;
                m_defaultContext = null;
            }
        }
        return ret;
    }

    // -----------------------------------------------------------------------------------------------

    private void implPrepareInstance() {
        try {
            // A second short pause after connecting, before the alive service is queried; an
            // interrupt only shortens it.
            Thread.sleep(BEFORE_CONNECT_DELAY_MS);
        } catch (InterruptedException e) { }

        // The PID is written under the same lock that kill and isDisposed use, so those never see
        // it paired with another launch's process.
        synchronized (this) {
            if (isConnected()) try {
                final XMultiComponentFactory serviceFactory = getComponentFactory();
                final XComponentContext serviceContext = getDefaultContext();

                if (null != serviceFactory && null != serviceContext) try {
                    final XPropertySet oxAliveProperties = UnoRuntime.queryInterface(XPropertySet.class, serviceFactory.createInstanceWithContext(UNO_SERVICENAME_ALIVESERVICE, serviceContext));
                    if (null != oxAliveProperties) {
                        // The property value is converted to a string and parsed as an int; a
                        // parse failure is caught below and leaves the PID at 0, so kill then
                        // relies only on destroyForcibly.
                        m_instancePid = Integer.parseInt(AnyConverter.toString(oxAliveProperties.getPropertyValue(UNO_PROPERYTY_GETPID)));
                    }
                } catch (Exception e) {
                    ServerManager.logExcp(e);
                }
            } catch (Exception e) {
                ServerManager.logExcp(e);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------

    private void implInitializeReaderEngineServices() {
        // Configures the office side through a custom remote proxy service; if that service cannot
        // be created, neither the proxy nor the URL handler is set.
        XPropertySet xRemoteProxyService = null;
        final XMultiComponentFactory serviceFactory = getComponentFactory();
        final XComponentContext serviceContext = getDefaultContext();

        if (null != serviceFactory && null != serviceContext) try {
            if (null != (xRemoteProxyService = UnoRuntime.queryInterface(XPropertySet.class, serviceFactory.createInstanceWithContext(UNO_SERVICENAME_REMOTEPROXY, serviceContext)))) {

                // proxy
                final String proxy = m_descriptor.urlLinkProxy;
                // An empty or null proxy leaves the service's proxy property untouched.
                if (null != proxy && proxy.length() > 0) {
                    try {
                        xRemoteProxyService.setPropertyValue(UNO_PROPERTY_REMOTEPROXY, proxy);
                    } catch (Exception e) {
                        ServerManager.logExcp(e);
                    }
                }

                // handle URL resolving
                if (null != m_urlResolveHandler) {
                    // An earlier handler is killed first so its temp directory and downloads are
                    // not left behind.
                    m_urlResolveHandler.kill();
                    m_urlResolveHandler = null;
                }
                try {
                    // The new handler's temp directory is named after the instance PID and is
                    // deleted again by kill.
                    m_urlResolveHandler = new URLResolveHandler(m_serverManager, m_instancePid);
                    xRemoteProxyService.setPropertyValue(UNO_PROPERTY_URLRESOLVER_HANDLER, m_urlResolveHandler);
                } catch (Exception e) {
                    ServerManager.logExcp(e);
                }
            }
        } catch (Exception e) {
            ServerManager.logExcp(e);
        }
    }

    // -----------------------------------------------------------------------------------------------

    private synchronized boolean implIsValidInstallation(String installDir, String userBaseDir) {
        // VALID_INSTALLATION is static and set once; later calls return the stored result even for
        // different paths.
        if (null == VALID_INSTALLATION) {
            // check read access to installation directory and write access to config and user base directory
            File instDir = (null != installDir) && (installDir.length() > 0) ? new File(installDir) : null;
            File userDir = (null != userBaseDir) && (userBaseDir.length() > 0) ? new File(userBaseDir) : null;
            VALID_INSTALLATION = new AtomicBoolean(
                (null != instDir) && instDir.canRead() && (null != userDir) && ServerManager.validateOrMkdir(userDir)
            );
        }
        return VALID_INSTALLATION.get();
    }

    // -----------------------------------------------------------------------------------------------

    protected void implProcessTerminated(Process process) {
        // Called from the reader thread when output ends; equals on the current m_process ensures
        // only the live process of this launch triggers kill.
        if ( (null != process) && (process.equals(m_process)) ) {
            ServerManager.logTrace("DC ReaderEngine instance thread finished unexpectedly => forcing Process destruction of terminated instance");
            kill();
        }
    }

    // -----------------------------------------------------------------------------------------------

    private static AtomicBoolean VALID_INSTALLATION = null;

    // -----------------------------------------------------------------------------------------------

    private final static String UNO_SERVICENAME_ALIVESERVICE = "com.sun.star.config.OxAliveService";

    // -----------------------------------------------------------------------------------------------

    private final static String UNO_SERVICENAME_REMOTEPROXY = "com.sun.star.config.OxRemoteProxyService";

    // -----------------------------------------------------------------------------------------------

    private final static String UNO_PROPERYTY_GETPID = "OxGetPID";

    // -----------------------------------------------------------------------------------------------

    private final static String UNO_PROPERTY_REMOTEPROXY = "OxRemoteProxy";

    // -----------------------------------------------------------------------------------------------

    private final static String UNO_PROPERTY_URLRESOLVER_HANDLER = "OxURLResolverHandler";

    // -----------------------------------------------------------------------------------------------

    private static boolean HAS_PROCSFS = false;
    static {
        // /proc counts as present only if /proc/cpuinfo is readable and its modification time is
        // no more than 1000 * 60 * 60 ms (one hour) old at class load.
        final File procCheckFile = new File("/proc/cpuinfo");
        HAS_PROCSFS = procCheckFile.canRead() && ((System.currentTimeMillis() - procCheckFile.lastModified()) <= (1000 * 60 * 60));
    }

    // -----------------------------------------------------------------------------------------------

    private final ServerManager m_serverManager;
    private final JobProcessor m_jobProcessor;
    private final REDescriptor m_descriptor;
    /**
     * Volatile connection state read by isConnected and the getters without locking, and cleared
     * by kill.
     */
    private volatile Process m_process = null;
    /**
     * 0 means the PID is unknown; kill then skips kill -9 and isDisposed reports the instance as
     * disposed.
     */
    private volatile int m_instancePid = 0;
    private volatile XDesktop m_desktop = null;
    private volatile XMultiComponentFactory m_componentFactory = null;
    private volatile XMultiServiceFactory m_serviceFactory = null;
    private volatile XComponentContext m_defaultContext = null;
    /**
     * Per-launch paths and names, reset to null at the end of kill.
     */
    private File m_programFile = null;
    private File m_userDirFile = null;
    /**
     * Shared by the --accept option, the resolve URL in implInitConnection and the pipe file
     * cleanup in kill.
     */
    private String m_pipeName = null;
    /**
     * Created in implInitializeReaderEngineServices and released in kill or when services are
     * initialized again.
     */
    private URLResolveHandler m_urlResolveHandler = null;

    // -----------------------------------------------------------------------------------------------

}

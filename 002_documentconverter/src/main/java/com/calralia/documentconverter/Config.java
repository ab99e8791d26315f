/*
 * Holds the converter settings as public mutable fields with built-in defaults.
 * IManager.getConverterConfig hands it out, so callers read and may overwrite fields directly. The
 * empty constructor leaves every field at its initialiser value.
 */
package com.calralia.documentconverter;

import java.net.URL;

import org.slf4j.Logger;

public class Config
{
    public String  ENGINE_INSTALLDIR = "/opt/readerengine";
    public String  ENGINE_CACHEDIR = "/var/spool/open-xchange/documentconverter/readerengine.cache";
    public String  ENGINE_SCRATCHDIR = "/var/spool/open-xchange/documentconverter/readerengine.scratch";
    public String  ENGINE_ERRORDIR = "/var/spool/open-xchange/documentconverter/readerengine.error";

    public URL     ENGINE_REMOTE_BASEURL = null;
    public URL[]   ENGINE_REMOTE_CACHEURLS = null;
    public URL     ENGINE_REMOTE_SHAREPOINTURL = null;
    public String  ENGINE_REMOTE_SHAREPOINTUSERNAME = null;
    public String  ENGINE_REMOTE_SHAREPOINTPASSWORD = null;

    public String  ENGINE_LOGFILE = "/var/log/open-xchange/readerengine.log";
    public int     ENGINE_LOGLEVEL = 1;

    public int ENGINE_JOB_PROCESSOR_COUNT = 3;
    public int     ENGINE_JOB_RESTART_COUNT = 50;
    /**
     * 60000 milliseconds is one minute per job.
     */
    public long    ENGINE_JOB_EXECUTION_TIMEOUT_MILLISECONDS = 60000;

    public long    ENGINE_MAX_VMEM_MB = 2048;
    public long    ENGINE_MIN_FREE_VOLUMESIZE_MB = 1024;
    public long    ENGINE_MAX_CACHESIZE_MB = -1;
    public long    ENGINE_MAX_CACHEENTRIES = -1;
    /**
     * 30 * 24 * 60 * 60 = 2,592,000 seconds, which is 30 days; the product is computed as int,
     * stays far below Integer.MAX_VALUE, and is then widened to long.
     */
    public long    ENGINE_CACHEENTRY_TIMEOUT_SECONDS = 30 * 24 * 60 * 60;

    public boolean SERVLET_ENGINE_LOCAL_FILE_URLS = false;

    public boolean ENGINE_DEBUG = false;
    public int ENGINE_TEST_PERFORMANCE_RUN_COUNT = 1;

    /**
     * Starts null; nothing in this class assigns it, so it stays null until a caller sets it.
     */
    public Logger  logger = null;

    public Config()
    {
    }
}

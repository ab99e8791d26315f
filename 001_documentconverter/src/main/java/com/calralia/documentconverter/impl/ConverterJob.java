/*
 * Base for conversion jobs: execute() runs beginExecute(), then the subclass's doExecute() if the
 * inputs passed checking, then always endExecute(), whose status is the job's result. Job and
 * result settings travel in two string-keyed maps; applyJobProperties() and addResultProperties()
 * copy map entries into fields, and endExecute() writes fields back into the result map.
 * loadComponent() builds a media descriptor that carries an interaction handler bound to this job
 * and has the office desktop load the input file. Errors from any stage, including the handler
 * during loading, go through setJobError() into m_resultJobError, which decides which steps still
 * run.
 */
package com.calralia.documentconverter.impl;

import com.calralia.documentconverter.DocumentInformation;
import com.calralia.documentconverter.JobError;
import com.calralia.documentconverter.NonNull;
import com.calralia.documentconverter.impl.api.ConverterStatus;
import com.calralia.documentconverter.impl.api.IJob;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameContainer;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XModel;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.task.PDFExportException;
import com.sun.star.task.XInteractionContinuation;
import com.sun.star.task.XInteractionHandler;
import com.sun.star.task.XInteractionPassword;
import com.sun.star.task.XInteractionPassword2;
import com.sun.star.task.XInteractionRequest;
import com.sun.star.ucb.XInteractionSupplyAuthentication;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * {@link ConverterJob} is the base abstract class for jobs.
 * ConverterJob-derived classes implement different converter
 * operations like generate thumbnail, create preview, etc.
 * 
 */
public abstract class ConverterJob implements IJob {
	/**
	 * Interaction handler passed to the office loader through the media descriptor; it never
	 * answers a request and only records a job error on the owning job.
	 */
	private static class ConverterJobInteractionHandler implements XInteractionHandler {
		/**
		 * Error code that, when found among a PDFExportException's codes, makes handle() record
		 * NO_CONTENT.
		 */
		private static final int PDF_ERRORCODE_NO_DOCUMENT_CONTENT = 16777217;
		
		/**
		 * ConverterJobInteractionHandler() creates an instance of InteractionHandler.
		 */
		ConverterJobInteractionHandler(ConverterJob converterJob) {
			m_converterJob = converterJob;
		}

		/**
		 * handle() is called by starting bits and pieces to pass interaction request.
		 */
		@Override
		public void handle(XInteractionRequest xRequest) {
			// No continuation is ever selected here; the request is only inspected. A PDF export
			// request carrying the no-content code sets NO_CONTENT, and any other request offering
			// a password, password2 or authentication continuation sets PASSWORD on the owning
			// job.
			if ((null != xRequest) && (null != m_converterJob)) {
				final Object interactionRequest  = xRequest.getRequest();
				final XInteractionContinuation[] ia_continuations = xRequest.getContinuations();
				
				if ((null != interactionRequest) && (interactionRequest instanceof PDFExportException)) {
					final int[] errorCodes = ((PDFExportException)interactionRequest).ErrorCodes;
					
					if (null != errorCodes) {
						for (int errorCode : errorCodes) {
							if (PDF_ERRORCODE_NO_DOCUMENT_CONTENT == errorCode) {
								m_converterJob.setJobError(JobError.NO_CONTENT);
							}
						}
					}
				} else {
					// check for password protected documents
					if (null != ia_continuations) {
						// Several matching continuations just set the same error again, so the
						// outcome does not depend on their count or order.
						for (int i = 0; i < ia_continuations.length; i++) {
							final XInteractionContinuation curContinuation = ia_continuations[i];
							
							if (null != curContinuation) {
								final XInteractionPassword xPassword = UnoRuntime.queryInterface(XInteractionPassword.class ,curContinuation );
								final XInteractionPassword2 xPassword2 = UnoRuntime.queryInterface(XInteractionPassword2.class ,curContinuation );
								final XInteractionSupplyAuthentication xSupplyAuth = UnoRuntime.queryInterface(XInteractionSupplyAuthentication.class, curContinuation );
								
								if ((null != xPassword) ||
									(null != xPassword2) ||
									(null != xSupplyAuth)) {
									m_converterJob.setJobError(JobError.PASSWORD);
								}
							}
						}
					}
				}
			}
		}
		
		private ConverterJob				m_converterJob = null;
	}
	
	/**
	 * A null map is replaced by a new empty HashMap; a non-null map is kept as is, so the caller
	 * sees later puts into it.
	 */
	ConverterJob(HashMap<String, Object> jobProperties, HashMap<String, Object> resultProperties) {
		m_jobProperties = (null == jobProperties) ? (new HashMap<>(12)) : jobProperties;
		m_resultProperties = (null == resultProperties) ? (new HashMap<>(8)) : resultProperties;
	}
	
	@Override
	public String getHash() {
		// Stays null until CacheHash arrives through job or result properties or setHash() is
		// called.
		return m_cacheHash;
	}

	@Override
	public void addJobProperties(HashMap<String, Object> additionalJobProperties) {
		// Merging first and then reapplying keeps the fields in step with the combined map; keys
		// added here override earlier values.
		m_jobProperties.putAll(additionalJobProperties);
		applyJobProperties();
	}
	
	@Override
	public HashMap<String, Object> getJobProperties() {
		return m_jobProperties;
	}
	
	@Override
	public void addResultProperties(HashMap<String, Object> jobResultProperties) {
		m_resultProperties.putAll(jobResultProperties);
		
		Object obj = null;

		// ErrorCode is always reread, even when the key is absent; every other field below changes
		// only when its key is present, and a value of the wrong type fails the cast.
		m_resultJobError = JobError.fromObject(m_resultProperties.get("ErrorCode"));
		if (null != (obj = m_resultProperties.get("CacheHash"))) {
			m_cacheHash = (String)obj;
		}
		if (null != (obj = m_resultProperties.get("InputFileHash"))) {
			m_inputFileHash = (String)obj;
		}
		if (null != (obj = m_resultProperties.get("Locale"))) {
			m_locale = (String)obj;
		}
		if (null != (obj = m_resultProperties.get("Extension"))) {
			m_resultExtension = (String)obj;
		}
		if (null != (obj = m_resultProperties.get("MimeType"))) {
			m_resultMimeType = (String)obj;
		}
		if (null != (obj = m_resultProperties.get("PageCount"))) {
			m_resultPageCount = (Integer)obj;
		}
		if (null != (obj = m_resultProperties.get("OriginalPageCount"))) {
			m_originalPageCount = (Integer)obj;
		}
		if (null != (obj = m_resultProperties.get("ZipArchive"))) {
			m_resultZipArchive = (Boolean)obj;
		}
	}
	
	@Override
	public HashMap<String, Object> getResultProperties() {
		return m_resultProperties;
	}
	
	@Override
	public ConverterStatus execute(Object jobExecutionData)  throws InterruptedException, IOException, MalformedURLException, com.sun.star.uno.Exception {
		// The status returned by doExecute() is ignored; endExecute() always runs and derives the
		// result from m_resultJobError alone, so subclasses report failure through setJobError().
		ConverterStatus ret = ConverterStatus.ERROR;
		
		m_resultJobError = JobError.NONE;
		
		if (beginExecute(jobExecutionData)) {
			doExecute(jobExecutionData);
		}
	
		ret = endExecute(jobExecutionData);
		
		return ret;
	}
	
	@Override
	public void kill() throws com.sun.star.uno.Exception {
		if (ServerManager.isLogTrace()) {
			ServerManager.logTrace("DC ConverterJob#kill called but implementation missing");
		}
	}
	
	/**
	 * Package-private and non-final, so subclasses in this package can report a different
	 * measurement kind.
	 */
	ConverterMeasurement getMeasurementType() {
		return ConverterMeasurement.GENERIC_CONVERSION;
	}
	
	/**
	 * beginExecute() is basically providing the beginning of each derived class doExecute() method implementation.
	 * 
	 * @param jobExecutionData	job execution data
	 * @return true if all information is available for job execution
	 */
	protected boolean beginExecute(Object jobExecutionData) throws DisposedException, com.sun.star.uno.Exception, IOException {
		// Result fields are reset before the job properties are applied, so a ZipArchive,
		// PixelWidth or PixelHeight entry in the job map wins over these defaults.
		m_resultPageCount = -1;
		m_originalPageCount = -1;
		m_resultMimeType = "";
		m_resultExtension = "";
		m_resultZipArchive = false;
		m_pixelWidth = -1;
		m_pixelHeight = -1;
		
		applyJobProperties();
		
		// A missing or unreadable input file, or no output file, sets GENERAL, and execute() then
		// skips doExecute().
		if ((null == m_inputFile) || !m_inputFile.canRead() || (null == m_outputFile)) {
			m_resultJobError = JobError.GENERAL;
		}
		
		return (JobError.NONE == m_resultJobError);
	}
	
	/**
	 * doExecute() has to be implemented by derived classes.
	 * 
	 * @param jobExecutionData job execution data
	 * 
	 * @return ConverterStatus.OK as long as job data and properties are available
	 */
	protected abstract ConverterStatus doExecute(Object jobExecutionData) throws DisposedException, InterruptedException, IOException, MalformedURLException, com.sun.star.uno.Exception;
	
	/**
	 * endExecute() is basically providing the ending of each derived class doExecute() method implementation.
	 * 
	 * @param jobExecutionData	job execution data
	 */
	protected ConverterStatus endExecute(Object jobExecutionData) throws DisposedException, IOException, MalformedURLException, com.sun.star.uno.Exception {
		// The output is read into ResultBuffer only on success with a non-empty output file; an
		// existing ResultBuffer entry is left untouched.
		if ((JobError.NONE == m_resultJobError) && (m_outputFile.length() > 0) && !m_resultProperties.containsKey("ResultBuffer")) {
			if (null == m_resultProperties.get("ResultBuffer")) {
				m_resultProperties.put("ResultBuffer", FileUtils.readFileToByteArray(m_outputFile));
			}
			
			// If the subclass set no page count and the output is a zip, the entry count is used,
			// e.g. an archive with 3 entries yields PageCount 3.
			if ((m_resultPageCount <= 0) && m_resultZipArchive) {
				try (final ZipFile zipFile = new ZipFile (m_outputFile)) {
					m_resultPageCount = zipFile.size();
				} 
			}
		}

		// ErrorCode is published on failure too; the fields below are written only on success.
		m_resultProperties.put("ErrorCode", m_resultJobError.errorCode());
		
		if (JobError.NONE == m_resultJobError) {
			if (null != m_cacheHash) {
				m_resultProperties.put("CacheHash", m_cacheHash);
			}
			if (null != m_inputFileHash) {
				m_resultProperties.put("InputFileHash", m_inputFileHash);
			}
			if (null != m_locale) {
				m_resultProperties.put("Locale", m_locale);
			}
			m_resultProperties.put("PageCount", m_resultPageCount);
			// Only counts above 1 are published, so the -1 default and single-page documents leave
			// the key out.
			if (m_originalPageCount > 1) {
				m_resultProperties.put("OriginalPageCount", m_originalPageCount);
			}
			// A null MIME type or extension removes the key, so no earlier entry in the map
			// survives.
			if (null != m_resultMimeType) {
				m_resultProperties.put("MimeType", m_resultMimeType);
			} else {
				m_resultProperties.remove("MimeType");
			}
			if (null != m_resultExtension) {
				m_resultProperties.put("Extension", m_resultExtension);
			} else {
				m_resultProperties.remove("Extension");
			}
			m_resultProperties.put("ZipArchive", m_resultZipArchive);
		}
		
		return ((JobError.NONE == m_resultJobError) ? ConverterStatus.OK : ConverterStatus.ERROR);
	}
	
	/**
	 * Returns null when there is no input file, the instance is null or disconnected, the loader
	 * is unavailable, the size checks fail, or an error was recorded while loading.
	 */
	protected XComponent loadComponent(@NonNull REInstance instance, String pageRange) throws DisposedException, com.sun.star.uno.Exception {
		final boolean isTraceEnabled = ServerManager.isLogTrace();
		XComponent ret = null;
		
		if ((null != m_inputFile) &&
			(null != instance) &&
			instance.isConnected()) {
			// The same adjusted URL goes into the descriptor's URL entry and to
			// loadComponentFromURL().
			final String inputFileUrlString = ServerManager.getAdjustedFileURL(m_inputFile);
			final PropertyValue[][] mediaDesc = { getMediaDescriptor(inputFileUrlString, pageRange) };
			final XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class,
					instance.getDesktop());
			long loadStartTime = 0l;
			
			if (isTraceEnabled) {
				loadStartTime = System.currentTimeMillis();
				ServerManager.logTrace("DC ReaderEngine started loading source document");
			}

			// An empty input file is flagged as NO_CONTENT, one above maxSourceFileSizeMB as
			// MAX_SOURCESIZE, and then the loader is never called.
			if (FileUtils.sizeOf(m_inputFile) < 1) {
				setJobError(JobError.NO_CONTENT);
			} else if (isInputFileTooLarge()) {
				setJobError(JobError.MAX_SOURCESIZE);
			}
			
			if ((JobError.NONE == m_resultJobError) && (null != loader)) {
				// The "_blank" target and zero search flags open the document in a new frame; the
				// interaction handler may set m_resultJobError during this call, which is checked
				// right after.
				ret = loader.loadComponentFromURL(inputFileUrlString, "_blank", 0, mediaDesc[0]);

				if (isTraceEnabled) {
					ServerManager.logTrace(
							"DC ReaderEngine finished loading source document: "
									+ (System.currentTimeMillis() - loadStartTime) + "ms");
				}
				
				// An error recorded during loading closes and discards the loaded component.
				if (JobError.NONE != m_resultJobError) {
					// closeComponent() only closes when m_closeDocument is set, but null is
					// returned either way.
					closeComponent(ret);
					ret = null;
				} else {
					final XModel xModel = (null != ret) ? UnoRuntime.queryInterface(XModel.class, ret)
							: null;

					if (xModel != null) {
						final PropertyValue[] mediaDescriptor = xModel.getArgs();

						if (mediaDescriptor != null) {
							for (PropertyValue mediaValue : mediaDescriptor) {
								// The model's FilterData may report OriginalPageCount; the value
								// is cast to Integer and kept for endExecute().
								if ("FilterData".equals(mediaValue.Name)) {
									final PropertyValue[] filterDataValues = (PropertyValue[]) mediaValue.Value;

									for (PropertyValue filterDataValue : filterDataValues) {
										if (filterDataValue.Name.equals("OriginalPageCount")) {
											m_originalPageCount = (Integer) filterDataValue.Value;
										}
									}
								}
							}
						}

						// Model setup runs only after a successful load and reads m_isCSVImport,
						// which getMediaDescriptor() has already set.
						doXModelSetup(xModel);
					}
				}
			} else  if (isTraceEnabled) {
				ServerManager.logTrace(
						"DC ReaderEngine error loading source document: "
								+ (System.currentTimeMillis() - loadStartTime) + "ms");
			
			}
		}
		
		return ret;
	}
	
	/**
	 * getMediaDescriptor() returns an PropertyValue array, describing the document to load.
	 * 
	 * @return PropertyValue array containing the media descriptor
	 */
	protected PropertyValue[] getMediaDescriptor(String inputFileUrlString, String pageRange) {
		// Four entries are fixed (URL, InteractionHandler, Hidden, UserFileName); one more is
		// counted for FilterData when a page range is used and one for FilterName when the input
		// type is known, e.g. range "2-5" with a known type gives 6 entries.
		int 			propertyCount = 4;
		int 			curPropertyPos = 0;
		String			filterName = null;
		
		// Null, empty and ALL_PAGES all mean no range, so no FilterData entry is added.
		boolean pageRangeUsed = (null != pageRange) &&
				(pageRange.length() > 0) &&
				!pageRange.equals(ConverterJob.ALL_PAGES);
		
		if (pageRangeUsed) {
			++propertyCount;
		}
		
		if (null != m_inputType) {
			final DocumentInformation documentInformation = DocumentInformation.createFromExtension(m_inputType);
			
			if (null != documentInformation) {
				filterName = documentInformation.getFilterName();
				++propertyCount;
			}

			if ("csv".equals(m_inputType)) {
				// The flag is only ever set to true here, never cleared, so it stays set for later
				// loads by the same job.
				m_isCSVImport = true;
			}
		}
		
		final PropertyValue[] mediaDesc = new PropertyValue[propertyCount];
		
		mediaDesc[curPropertyPos] = new PropertyValue();
		mediaDesc[curPropertyPos].Name = "URL";
		mediaDesc[curPropertyPos++].Value = inputFileUrlString;
		
		mediaDesc[curPropertyPos] = new PropertyValue();
		mediaDesc[curPropertyPos].Name = "InteractionHandler";
		// A new handler per descriptor, tied to this job, so errors raised while loading land in
		// m_resultJobError.
		mediaDesc[curPropertyPos++].Value = new ConverterJobInteractionHandler(this);
		
		mediaDesc[curPropertyPos] = new PropertyValue();
		mediaDesc[curPropertyPos].Name = "Hidden";
		mediaDesc[curPropertyPos++].Value = Boolean.TRUE;
		
		mediaDesc[curPropertyPos] = new PropertyValue();
		mediaDesc[curPropertyPos].Name = "UserFileName";
		mediaDesc[curPropertyPos++].Value = implGetUserFileURL();

		// These optional entries must follow the same conditions used to size the array, or a slot
		// stays null or the index runs past the end.
		if (pageRangeUsed) {
			final PropertyValue[] filterData = new PropertyValue[1];
			
			filterData[0] = new PropertyValue();
			filterData[0].Name = "PageRange";
			filterData[0].Value = pageRange;
			
			mediaDesc[curPropertyPos] = new PropertyValue();
			mediaDesc[curPropertyPos].Name = "FilterData";
			mediaDesc[curPropertyPos++].Value = filterData;
		}
		
		if (null != filterName) {
			mediaDesc[curPropertyPos] = new PropertyValue();
			mediaDesc[curPropertyPos].Name = "FilterName";
			mediaDesc[curPropertyPos++].Value = filterName;
		}
		
		return mediaDesc;
	}
	
	protected void doXModelSetup(@NonNull XModel xModel) throws DisposedException {
		final boolean isTraceEnabled = ServerManager.isLogTrace();
		final long setupStartTime = System.currentTimeMillis();
		
		if (isTraceEnabled) {
			ServerManager.logTrace("DC ReaderEngine started setting up model");
		}
		
		try {
			// Either flag writes 0 to RedlineDisplayType, and only when the model exposes that
			// property.
			if (m_hideChanges || m_hideComments) {
				final XPropertySet xPropSet = UnoRuntime.queryInterface(XPropertySet.class, xModel);
				
				if ((null != xPropSet) && xPropSet.getPropertySetInfo().hasPropertyByName("RedlineDisplayType")) {
					xPropSet.setPropertyValue("RedlineDisplayType", Short.valueOf((short) 0));
				}
			}
			
			// For CSV input the header of the Default page style is switched off, trying both
			// property names and setting only the ones the style has.
			if (m_isCSVImport) {
				final XNameContainer xPageStyles = UnoRuntime.queryInterface(XNameContainer.class,
						UnoRuntime.queryInterface(XStyleFamiliesSupplier.class, xModel)
								.getStyleFamilies().getByName("PageStyles"));

				if ((null != xPageStyles) && (xPageStyles.hasByName("Default"))) {
					final XPropertySet xPagePropSet = UnoRuntime.queryInterface(XPropertySet.class,
							xPageStyles.getByName("Default"));

					if (null != xPagePropSet) {
						if (xPagePropSet.getPropertySetInfo().hasPropertyByName("HeaderIsOn")) {
							xPagePropSet.setPropertyValue("HeaderIsOn", Boolean.valueOf(false));
						}

						if (xPagePropSet.getPropertySetInfo().hasPropertyByName("HeaderOn")) {
							xPagePropSet.setPropertyValue("HeaderOn", Boolean.valueOf(false));
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure in setup, including runtime exceptions from the chained queries, is
			// rethrown as DisposedException with the original cause attached.
			throw new DisposedException(t);
		}
		
		if (isTraceEnabled) {
			ServerManager.logTrace("DC ReaderEngine finished setting up model: "
					+ (System.currentTimeMillis() - setupStartTime) + "ms");
		}
	}
	
	protected void closeComponent (XComponent component) throws DisposedException, com.sun.star.uno.Exception {
		final boolean isTraceEnabled = ServerManager.isLogTrace();

		// When CloseDocument was set to false, the document is left open and only a trace line is
		// written.
		if (m_closeDocument) {
			long closeStartTime = 0l;

			if (isTraceEnabled) {
				closeStartTime = System.currentTimeMillis();
				ServerManager.logTrace("DC ReaderEngine started closing document");
			}

			// A null component or one without XCloseable is skipped without error.
			if (null != component) {
				final XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, component);

				if (null != closeable) {
					closeable.close(true);
				}
			}

			if (isTraceEnabled) {	
				ServerManager.logTrace("DC ReaderEngine finished closing document: "
						+ (System.currentTimeMillis() - closeStartTime) + "ms");
			}
		} else if (isTraceEnabled) {
			ServerManager.logTrace("DC ReaderEngine is not closing document (as requested)");
		}
	}
	
	protected StringBuilder getInputFileHashBuilder() {
		StringBuilder			ret = null;
		
		// The first call computes the hash from file, URL and locale and caches its string; later
		// calls return a fresh builder seeded with that string, so callers can append without
		// altering the cache. A null result leaves the cache empty and is recomputed next time.
		if (null == m_inputFileHash) {
			ret = ServerManager.getFileHashBuilder(m_inputFile, m_inputURL, m_locale);
			if (null != ret) {
				m_inputFileHash = ret.toString();
			}
		} else {
			ret = new StringBuilder(256).append(m_inputFileHash);
		}
		
		return ret;
	}
	
	/**
	 * isInputFileTooLarge() tells whether the input file is above maxSourceFileSizeMB.
	 */
	protected boolean isInputFileTooLarge() {
		// The megabyte limit is widened to long before multiplying, e.g. 100 MB gives 104857600
		// bytes; a file of exactly that size still passes because the test is strictly greater.
		return FileUtils.sizeOf(m_inputFile) > (ServerManager.get().getServerConfig().ENGINE_MAX_SOURCEFILESIZE_MB * 1024L * 1024L);
	}
	
	protected void setHash(@NonNull StringBuilder hashBuilder) {
		// Callers pass the builder from getInputFileHashBuilder(), possibly extended with
		// job-specific parts.
		m_cacheHash = hashBuilder.toString();
	}
	
	protected void applyJobProperties() {
		Object obj = null;
		
		// Only keys present in the map overwrite fields; absent keys keep current values, and a
		// value of the wrong type fails its cast.
		if (null != (obj = m_jobProperties.get("CacheHash"))) {
			m_cacheHash = (String)obj;
		}
		if (null != (obj = m_jobProperties.get("InputFileHash"))) {
			m_inputFileHash = (String)obj;
		}
		if (null != (obj = m_jobProperties.get("Locale"))) {
			m_locale = (String)obj;
		}
		if (null != (obj = m_jobProperties.get("InputFile"))) {
			m_inputFile = (File)obj;
		}
		if (null != (obj = m_jobProperties.get("InputType"))) {
			// Lowercased so comparisons such as "csv" in getMediaDescriptor() match regardless of
			// case, e.g. "CSV" becomes "csv".
			m_inputType = ((String)obj).toLowerCase();
		}
		if (null != (obj = m_jobProperties.get("InputUrl"))) {
			m_inputURL = (String)obj;
		}
		if (null != (obj = m_jobProperties.get("OutputFile"))) {
			m_outputFile = (File)obj;
		}
		if (null != (obj = m_jobProperties.get("ZipArchive"))) {
			m_resultZipArchive = (Boolean)obj;
		}
		if (null != (obj = m_jobProperties.get("PixelWidth"))) {
			m_pixelWidth = (Integer)obj;
		}
		if (null != (obj = m_jobProperties.get("PixelHeight"))) {
			m_pixelHeight = (Integer)obj;
		}
		if (null != (obj = m_jobProperties.get ("PageRange"))) {
			m_pageRange = (String)obj;
		}
		if (null != (obj = m_jobProperties.get ("HideChanges"))) {
			m_hideChanges = (boolean)obj;
		}
		if (null != (obj = m_jobProperties.get ("HideComments"))) {
			m_hideComments = (boolean)obj;
		}
		if (null != (obj = m_jobProperties.get ("CloseDocument"))) {
			m_closeDocument = (boolean)obj;
		}
	}
	
	protected void setJobError(@NonNull JobError jobError) {
		// A PASSWORD error on an input type ending in "_ox" is recorded as GENERAL instead.
		if ((JobError.PASSWORD == jobError) && (null != m_inputType) && m_inputType.endsWith("_ox")) {
			m_resultJobError = JobError.GENERAL;
		} else {
			m_resultJobError = jobError;
		}
		
		// ErrorCode goes into the result map at once, so it is present even if execution stops
		// before endExecute().
		m_resultProperties.put("ErrorCode", m_resultJobError.errorCode());
	}

	// ---------
	// - Other -
	// ---------
	
	private String implGetUserFileURL() {
		String userFileURL = m_inputURL;
		String fileName;
        
        if (StringUtils.isBlank(userFileURL)) {
        	fileName = (String) m_jobProperties.get("info_Filename");
        	
        	// fall back to a generic file name if none is given
        	if (StringUtils.isBlank(fileName)) {
        		fileName = "unknown." + (StringUtils.isBlank(m_inputType) ? "document" : m_inputType);
        	}
        	
        	userFileURL = "file:///" + fileName;
        }
        
        return userFileURL;
	}
	
	
	// - Members ---------------------------------------------------------------
	
	protected HashMap<String, Object>		m_jobProperties = null;
	/**
	 * Either the caller's map or a new one from the constructor; endExecute() and setJobError()
	 * write into it directly.
	 */
	protected HashMap<String, Object>		m_resultProperties = null;
	protected String						m_cacheHash = null;
	protected String						m_inputFileHash = null;
	protected String						m_locale = null;
	protected File							m_inputFile = null;
	protected String						m_inputType = null;
	protected String						m_inputURL = null;
	protected File							m_outputFile = null;
	protected JobError						m_resultJobError = JobError.NONE;
	protected String						m_resultMimeType = "";
	protected String						m_resultExtension = "";
	/**
	 * -1 means no count yet; endExecute() may fill it from the zip entry count.
	 */
	protected int							m_resultPageCount = -1;
	protected int							m_originalPageCount = -1;
	protected int							m_pixelWidth = -1;
	protected int							m_pixelHeight = -1;
	protected boolean						m_resultZipArchive = false;
	/**
	 * Defaults to ALL_PAGES, which getMediaDescriptor() treats as no page range.
	 */
	protected String						m_pageRange = "1-99999";
	protected boolean						m_hideChanges = true;
	protected boolean						m_hideComments = true;
	protected boolean						m_isCSVImport = false;
	protected boolean						m_closeDocument = true;
	
	/**
	 * Compared with equals() in getMediaDescriptor(); a range equal to it adds no FilterData.
	 */
	public final static String				ALL_PAGES = "1-99999";
}

/*
 * Base class for document-converter servlet requests. It gathers the request's parameters and, for
 * multipart uploads, the uploaded source into a TransferObject; turns them into a checked
 * parameter map by the action's dictionary; and gives the subclass's doExecute those values.
 * createTempInputFile then turns the upload or a "url" parameter into a temp file for the job. The
 * constructor does all request parsing, so getRequestParams works right away, while getParams
 * stays null until execute runs initParams and the action's checks pass.
 */
package com.calralia.documentconverter.server.impl;

import com.google.common.base.Throwables;
import com.calralia.conversion.DataExceptionCodes;
import com.calralia.documentconverter.DataSourceFile;
import com.calralia.documentconverter.DataSourceFileInputStream;
import com.calralia.documentconverter.MutableWrapper;
import com.calralia.documentconverter.ServerType;
import com.calralia.documentconverter.TransferObject;
import com.calralia.documentconverter.impl.Cache;
import com.calralia.documentconverter.impl.ServerManager;
import com.calralia.exception.OXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public abstract class Executor {
  public final static String FORMAT_JSON     = "json";
  public final static String FORMAT_FILE     = "file";

  /**
   * A hash may contain only ASCII letters, digits and the characters _ - . , @ #; for example
   * "ab-1.c" matches, "ab/1" does not.
   */
  private final static Pattern ALLOWED_HASH_CHARS_PATTERN = Pattern.compile("^[a-zA-Z0-9\\_\\-\\.\\,\\@\\#]+$");
	/**
	 * Used with find, so only the first character matters: "abc" passes, "-abc" or "_abc" fails.
	 */
	private final static Pattern ALLOWED_HASH_START_CHARS_PATTERN = Pattern.compile("^[a-zA-Z0-9]+");
	/**
	 * Checks only the character set, digits, hyphens and commas, such as "1-3,5"; it does not
	 * check the order or form of the ranges.
	 */
	private final static Pattern ALLOWED_PAGERANGE_CHARS_PATTERN = Pattern.compile("^[0-9\\-\\,]+$");

  /**
   * Counts only parts that have a field name; the 33rd named part makes extractFormData throw.
   */
  private final static int MAX_FORM_DATA_PART_COUNT = 32;

  // - Members ---------------------------------------------------------------

  protected ServerManager					m_manager               	    = null;
	protected DocumentConverterServlet m_documentConverterServlet	  = null;
  protected HttpServletRequest       m_request               	    = null;
  protected HttpServletResponse      m_response              	    = null;
  /**
   * Stays null until at least one parameter name or multipart query pair is seen;
   * getRequestParameter then falls back to the raw request.
   */
  protected Map<String, String>      m_requestParams         	    = null;
	/**
	 * Created only for multipart/form-data requests; for all other requests it stays null, and
	 * createTempInputFile then needs a "url" parameter.
	 */
	protected TransferObject<Serializable>	m_transferObject					= null;

  /**
   * Cached result of initParams; null before execute, for an unknown action, or when a parameter
   * fails its check.
   */
  private Map<String, String>        m_params                		    = null;

  // - Implementation --------------------------------------------------------

  public Executor(ServerManager manager, DocumentConverterServlet servlet, HttpServletRequest request, HttpServletResponse response) throws InvalidParameterException {
    m_manager = manager;
		m_documentConverterServlet = servlet;
    m_request = request;
    m_response = response;

    if (null != m_request) {
      // retrieve all available parameters from request
      final Enumeration<String> params = m_request.getParameterNames();
			final String contentType = null != m_request ? m_request.getContentType() : null;

      // Runs before the loop below, so a plain request parameter with the same name overwrites a
      // value taken from the multipart query string.
      if (null != contentType && contentType.startsWith("multipart/form-data")) {
        // extract all additional parameters from multipart request
				extractMultipartRequestData();
      }

      if (null != params) {
        while (params.hasMoreElements()) {
          final String curParam = params.nextElement();

          if (null == m_requestParams) {
            m_requestParams = new HashMap<String, String>();
          }

          // Empty names are skipped, and a leading '?' is dropped, so "?action" is stored as
          // "action".
          if (!StringUtils.isEmpty(curParam)) {
            // strip a leading '?' from the parameter name
						m_requestParams.put(curParam.startsWith("?") ? curParam.substring(1) : curParam, m_request.getParameter(curParam));
          }
        }
      }
    }
  }

  /**
   * Maps a lower-case action name to its allowed parameters; each parameter maps to its allowed
   * values, where an entry starting with ':' also acts as the default, and a null or empty array
   * accepts any value with "" as default.
   */
  abstract protected Map<String, Map<String, String[]>> getParamDictionary();

  abstract protected boolean doExecute(Map<String, String> params, HashMap<String, Object> results);

  /**
   * Returns true only when the action resolved, every parameter passed its check and doExecute
   * succeeded; if initParams returns null, doExecute is not called and results is left unchanged.
   */
  public boolean execute(HashMap<String, Object> results) {
    final Map<String, String> params = initParams();
    int status = HttpServletResponse.SC_BAD_REQUEST;

    if (null != params) {
      if (doExecute(params, results)) {
        status = HttpServletResponse.SC_OK;
      } else {
        status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      }
    }

    return (HttpServletResponse.SC_OK == status);
  }

  public Map<String, String> getRequestParams() {
    return m_requestParams;
  }

  /**
   * Null until execute has run, and it stays null when the action or a parameter check failed.
   */
  public Map<String, String> getParams() {
  	return m_params;
  }

  /**
   * Returns a temp file holding the source, or null on failure; the caller then owns the file.
   * isPDFSource is an out-parameter whose first slot is set only if the array is not empty, and
   * jobProperties may gain or lose "info_Filename".
   */
  protected File createTempInputFile(final Map<String, String> params, final boolean[] isPDFSource, final Map<String, Object> jobProperties) {
    File ret = null;
    String url = null != params ? params.get("url") : null;

    if (null == url) {
			// no url was provided
			// retrieve information from request
			final Serializable contentSerializable = null != m_transferObject ? m_transferObject.getSerialObject() : null;

			if (null != contentSerializable) {
				// check if we have received a file handle or a data source buffer
				if (contentSerializable instanceof File) {
					// we already have received a temporary file, just return it, nothing more to do here
					ret = (File) contentSerializable;
					// Clearing the serial object hands the file over to the caller, so it is not
					// returned again by a later call.
					m_transferObject.setSerialObject(null);

					if (isPDFSource.length > 0) {
						final String serialMimeType = m_transferObject.getMimeType();
						// The MIME type comes from the uploaded multipart part, so only that
						// header decides the flag here.
						isPDFSource[0] = "application/pdf".equals(serialMimeType);
					}
				} else if (contentSerializable instanceof DataSourceFile) {
					// create a temp file for transmitted data
					final byte [] data = ((DataSourceFile)contentSerializable).getDataSinkBuffer();
					m_transferObject.setSerialObject(null);

					// A null or empty buffer leaves ret null, and no temp file is created.
					if (null != data && data.length > 0) {
						ret = implCreateTempFile();

          	if (null != ret) {
            	// write buffer contents to temp file
            	try {
              	FileUtils.writeByteArrayToFile(ret, data);
            	} catch (IOException e) {
            	  FileUtils.deleteQuietly(ret);
            	  ret = null;

            	  ServerManager.logExcp(e);
            	}
          	}
					}
        }
			}

			// The debug message is skipped when the job will fetch its data through a
			// "RemoteCacheHash" instead.
			if (null == ret && !jobProperties.containsKey("RemoteCacheHash") && ServerManager.isLogDebug()) {
        ServerManager.logDebug("DC WebService neither received a valid input buffer with data nor a hash value to retrieve data with");
      }
    } else {
      String 	infoFileName 	= (String) jobProperties.get("info_Filename");
			int 	pos 	= 0;

			// If we have a file link, try to copy content to temp. file
			URLConnection urlConnection = null;
			// Both url and httpURL now hold the trimmed value; the branches below test this
			// trimmed form.
			final String httpURL = url = url.trim();

			// embedded base 64 data bufer
			if (url.indexOf("data:") == 0) {
				final String base64SearchPattern 		= "base64,";
				final String base64SearchPatternMime 	= "application/pdf";

				pos = url.indexOf(base64SearchPattern);

				// For "data:application/pdf;base64,AAAA" the marker is found at 21, past offset 5,
				// and startsWith at offset 5 sees "application/pdf", so the flag becomes true.
				if (isPDFSource.length > 0 && (pos != -1) && (pos > 5)) {
					// the mime type directly follows the "data:" prefix
					isPDFSource[0] = url.startsWith(base64SearchPatternMime, 5);
				}

				// After skipping the 7-character "base64," marker, at least two payload characters
				// must remain; in the example above pos becomes 28, and the length must exceed 29.
				if ((pos != -1) && ((pos += base64SearchPattern.length()) < (url.length() - 1))) {
					final byte[] data = Base64.decodeBase64(url.substring(pos));

					if (null != data && data.length > 0) {
						ret = implCreateTempFile();

						if (null != ret) {
							// write buffer contents to temp file
							try {
								FileUtils.writeByteArrayToFile(ret, data);
							} catch (IOException e) {
								FileUtils.deleteQuietly(ret);
								ret = null;

								ServerManager.logExcp(e);
							} finally {
								// Runs whether or not the write succeeded, but only once a temp
								// file was created, so a later step no longer sees the embedded
								// data as a URL.
								if (null != params) {
									// remove the url parameter from the params map
									params.remove("url");
								}
							}
						}
					}
				}
			}
			// embedded http uri resource
			else if (((httpURL.startsWith("http://") || httpURL.startsWith("https://")) &&
					((urlConnection = ServerManager.getValidatedFinalURLConnection(httpURL.replace(" ", "%20"), Optional.of(Executor.HTTP_GET_CONNECTION_DECORATOR))) instanceof HttpURLConnection))) {
				final HttpURLConnection connection = (HttpURLConnection) urlConnection;
				if (null != (ret = implCreateTempFile())) {
					try (final InputStream inputStm = connection.getInputStream()) {
						FileUtils.copyInputStreamToFile(inputStm, ret);
						if (isPDFSource.length > 0) {
							// Treated as PDF when the response content type starts with
							// application/pdf or the URL ends in ".pdf", case-insensitively.
							isPDFSource[0] = StringUtils.startsWith(connection.getContentType(), "application/pdf") || httpURL.toLowerCase().endsWith(".pdf");
						}
					} catch (IOException e) {
						FileUtils.deleteQuietly(ret);
						ret = null;

						ServerManager.logExcp(e);
					}
				}
			}  else if ((httpURL.startsWith("http://") || httpURL.startsWith("https://"))) {
				// Fallback for http(s) URLs: resolveURL fills the temp file and reports the
				// detected extension through the wrapper; on a null result the temp file is
				// deleted here.
				final File tempFile = implCreateTempFile();
				final MutableWrapper<String> extensionWrapper = new MutableWrapper<String>(null);

				if (null == (ret = ServerManager.resolveURL(httpURL, tempFile, extensionWrapper))) {
					FileUtils.deleteQuietly(tempFile);
				} else {
					if ("pdf".equals(extensionWrapper.get()) && isPDFSource.length > 0) {
						isPDFSource[0] = true;
					}
				}
			} else if (m_manager.getServerConfig().SERVLET_ENGINE_LOCAL_FILE_URLS && url.indexOf("file:///") == 0) {
      	// copy content to temp. file if an accessible local file is pointed to
      	final String fileName = url.substring(7);
      	final File localFile = new File(fileName);

      	// The flag is set from the extension alone, before the readability check, so it can be
      	// true while ret stays null.
      	if (fileName.toLowerCase().trim().endsWith(".pdf") && isPDFSource.length > 0) {
      	  isPDFSource[0] = true;
      	}

      	if (localFile.canRead()) {
      	  ret = implCreateTempFile();

      	  if (null != ret) {
      	    try (final OutputStream outputStm = FileUtils.openOutputStream(ret)) {
      	      Files.copy(localFile.toPath(), outputStm);
      	      // An "info_Filename" already given by the caller takes precedence over the local
      	      // path.
      	      if (null == infoFileName) {
      	        // use filename only if we have no info file specified
								infoFileName = fileName;
      	      }
      	    } catch (IOException e) {
      	      FileUtils.deleteQuietly(ret);
      	      ret = null;

						  ServerManager.logExcp(e);
						}
      	  }
      	}
      }

      // When ret is null and debug logging is on, only the message is logged and "info_Filename"
      // is left untouched; otherwise a non-empty name is stored, and an empty or missing one is
      // removed.
      if (null == ret && ServerManager.isLogDebug()) {
        ServerManager.logDebug("DC WebService didn't receive a valid soure URL or could not write source content to temp. file");
      } else if (null != infoFileName && infoFileName.length() > 0) {
        jobProperties.put("info_Filename", infoFileName);
      } else {
        jobProperties.remove("info_Filename");
      }
    }

		return ret;
	}

	protected static boolean isValidHash(String hash) {
		// A null hash returns false without logging; a non-null hash must pass both patterns and
		// Cache.isValidHash, and is logged as an error if rejected.
		boolean ret = ((null != hash) && ALLOWED_HASH_CHARS_PATTERN.matcher(hash).matches() && ALLOWED_HASH_START_CHARS_PATTERN.matcher(hash).find() && Cache.isValidHash(hash));

		if (!ret && null != hash) {
			ServerManager.logError("DC rejected service request due to invalid pattern of hash parameter: " + hash);
		}

		return ret;
	}

	/**
	 * Null gives false; only the character set is checked.
	 */
	protected static boolean isValidPageRange(String pageRange) {
		return (null != pageRange && ALLOWED_PAGERANGE_CHARS_PATTERN.matcher(pageRange).matches());
	}

  // - Implementation --------------------------------------------------------

  private Map<String, String> initParams() {
    // Parsed once and then cached; after a failure m_params is null again, so a later call repeats
    // the work.
    if (null == m_params && null != m_request) {
      final Map<String, Map<String, String[]>> requestParamMap = getParamDictionary();
      String action = getRequestParameter("action");

      // The action is matched in lower case, so "Convert" looks up "convert"; a missing action
      // becomes "" and yields null.
      action = null != action ? action.toLowerCase() : "";

      if ((action.length() > 0) && requestParamMap.containsKey(action)) {
        // m_params is filled in place and reset to null if any parameter is rejected, which drops
        // any entries already added.
        if (fillMap(requestParamMap.get(action), m_params = new HashMap<String, String>())) {
          // Stored after filling, so it overrides any "action" entry the dictionary may define.
          m_params.put("action", action);
        } else {
          m_params = null;
        }
      }
    }

    return m_params;
  }

  /**
   * Stops at the first rejected parameter and returns false; values that resolve to "" are left
   * out, so optional parameters with no value do not appear in the map.
   */
  private boolean fillMap(Map<String, String[]> paramMap, Map<String, String> curParams) {
    boolean success = true;
    final String[] keys = paramMap.keySet().toArray(new String[paramMap.size()]);

    for (String curKey : keys) {
    	String value = implGetCheckedParameter(curKey, paramMap.get(curKey));

      if (null == value) {
        success = false;
        break;
      } else if (value.length() > 0) {
        curParams.put(curKey, value);
      }
    }

    return success;
  }

	/**
	 * Replaces any earlier TransferObject, then splits its query string on '&' and '=' into
	 * m_requestParams; the values are not URL-decoded.
	 */
	private void extractMultipartRequestData() throws InvalidParameterException {
		extractFormData(m_documentConverterServlet, m_request, m_transferObject = new TransferObject<Serializable>());

    final String queryString = m_transferObject.getQuery();

    if (null != queryString) {
      final StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");

      String curQuery = null;

      while (queryTokenizer.hasMoreTokens()) {
        if (null != (curQuery = queryTokenizer.nextToken())) {
          final int assignPos = curQuery.indexOf('=');

          // Needs a non-empty key and value: "a=" and "=b" are skipped, and "a=b=c" gives key "a"
          // and value "b=c".
          if (assignPos > 0 && assignPos < (curQuery.length() - 1)) {
            if (null == m_requestParams) {
              m_requestParams = new HashMap<String, String>();
            }

            m_requestParams.put(curQuery.substring(0, assignPos), curQuery.substring(assignPos + 1));
          }
        }
      }
    }
  }

  private void extractFormData(final HttpServlet servlet, final HttpServletRequest request, final TransferObject<? extends Serializable> transferObj) throws InvalidParameterException {
    if (null != request && null != transferObj && ServletFileUpload.isMultipartContent(request)) {
      // Uses the streaming upload API, so parts are read in order and each one is handled as it
      // arrives.
      final ServletFileUpload fileUpload = new ServletFileUpload();
			File 	tmpFile 	= null;

      transferObj.clear();

      try {
        FileItemIterator itemIter = fileUpload.getItemIterator(request);
        int curPartNumber = 0;

        while (itemIter.hasNext()) {
         	final FileItemStream itemStm = itemIter.next();
         	final String itemName = itemStm.getFieldName();

          if (null != itemName) {
            // Post-increment compares first, so parts 0 to 31 are accepted and the 33rd named part
            // throws.
            if (MAX_FORM_DATA_PART_COUNT == curPartNumber++) {
              throw new InvalidParameterException("multipart/form-data request exceeds limit of " + MAX_FORM_DATA_PART_COUNT + " parts");
            }

            try (final InputStream itemInputStm = itemStm.openStream()) {
            	// Form fields go into the param map, and a later field with the same name
            	// overwrites an earlier one.
            	if (itemStm.isFormField()) {
								final String itemValue = Streams.asString(itemInputStm);

								if (null != itemValue) {
									if (null == transferObj.getParamMap()) {
										transferObj.setParamMap(new HashMap<String, String>());
									}

									transferObj.getParamMap().put(itemName, itemValue);
								}
							} else {
            		Object serialObject = null;

              	// remove old temp file from previous loop iteration
              	FileUtils.deleteQuietly(tmpFile);

                // The "sourcefile" part is copied to disk raw, without trying to deserialize it.
                if ("sourcefile".equals(itemName)) {
									// file stream directly
									tmpFile = implCreateTempFile();
									FileUtils.copyInputStreamToFile(itemInputStm, tmpFile);
									serialObject = tmpFile;
                } else {
									// read stream as buffer
									final byte[] itemInputBuffer = IOUtils.toByteArray(itemInputStm);

									// try to read as serializable object
									try (final InputStream bufferInputStm = new ByteArrayInputStream(itemInputBuffer);
										final DataSourceFileInputStream dataSourceFileInputStm = new DataSourceFileInputStream(bufferInputStm)) {
										// A byte[] is written to a temp file; after a Long, the
										// rest of the stream is copied to a temp file; a File is
										// rejected; any other object, such as a DataSourceFile, is
										// kept as it is.
										final Serializable contentSerializable = (Serializable) dataSourceFileInputStm.readObject();

										if (contentSerializable instanceof byte[]) {
											tmpFile = implCreateTempFile();
											FileUtils.writeByteArrayToFile(tmpFile, (byte[]) contentSerializable);
											serialObject = tmpFile;
										} else if (contentSerializable instanceof Long) {
											tmpFile = implCreateTempFile();
											FileUtils.copyInputStreamToFile(dataSourceFileInputStm, tmpFile);
											serialObject = tmpFile;
										} else if (contentSerializable instanceof File) {
											throw new InvalidParameterException("File type object not allowed as source data in request!");
										} else {
											serialObject = contentSerializable;
										}
									} catch (StreamCorruptedException e) {
                    // handle non serializable input as binary InputStream
                    try (final InputStream bufferInputStm = new ByteArrayInputStream(itemInputBuffer)) {
											// A buffer that is not a serialization stream is
											// stored byte for byte in a temp file.
											tmpFile = implCreateTempFile();
											FileUtils.copyInputStreamToFile(bufferInputStm, tmpFile);
											serialObject = tmpFile;
										}
									}
								}

                ((TransferObject) transferObj).setSerialObject(serialObject);
                // Filename and MIME type come from the part's headers; createTempInputFile later
                // reads the MIME type to detect PDFs.
                transferObj.setFilename(itemStm.getName());
                transferObj.setMimeType(itemStm.getContentType());
							}
            }
          }
        }
      } catch (final Exception e) {
        // Any failure, including the part limit, deletes the current temp file and rethrows the
        // root cause's message, which leaves the constructor.
        FileUtils.deleteQuietly(tmpFile);
        throw new InvalidParameterException(Throwables.getRootCause(e).getMessage());
      }
    }
  }

  private String getRequestParameter(String paramName) {
    // Once m_requestParams exists, the raw request is no longer consulted, even for names missing
    // from the map.
    return null != m_requestParams ? m_requestParams.get(paramName) : m_request.getParameter(paramName);
  }

  /**
   * Example with values {":pdf","png"}: "PNG" is lowercased and matches "png"; "gif" gives null,
   * which makes fillMap fail; a missing parameter gives the default "pdf". With values {"png"} a
   * missing parameter gives null, and with null or empty values any value is returned unchanged,
   * or "" if missing.
   */
  private String implGetCheckedParameter(String paramName, String[] values) {
    String value = null;
    String retValue = null;

    if ((value = getRequestParameter(paramName)) != null) {
      if (null != values && values.length > 0) {
        value = value.toLowerCase();

        for (String curValue : values) {
          if (curValue.charAt(0) == ':') {
            curValue = curValue.substring(1);
          }

          if (curValue.equals(value)) {
            retValue = value;
            break;
          }
        }
      } else {
        retValue = value;
      }
    } else {
      String defaultValue = null;

      if (null != values && values.length > 0) {
        for (String curVal : values) {
          if (curVal.charAt(0) == ':') {
            defaultValue = curVal.substring(1);
            break;
          }
        }
      } else {
        defaultValue = "";
      }

      if (null != defaultValue) {
        retValue = defaultValue;
      }
    }

    return retValue;
  }

  /**
   * Temp files are created by the server manager with the prefix "oxcs".
   */
  private File implCreateTempFile() {
    return m_manager.createTempFile("oxcs");
	}

	// - Members ---------------------------------------------------------------

	static protected final Function<URLConnection,Optional<OXException>> HTTP_GET_CONNECTION_DECORATOR = urlConnection -> {
		// Sets GET and the document converter's connect and read timeouts; an empty Optional means
		// success, a setup failure comes back as an ERROR code instead of being thrown, and a
		// connection that is not HTTP gives INVALID_ARGUMENT.
		Optional<OXException> ret = Optional.empty();
		if (urlConnection instanceof HttpURLConnection) {
			final HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;

			try {
				httpConnection.setRequestMethod("GET");
				httpConnection.setConnectTimeout(ServerManager.getHTTPConnectTimeoutMillis(ServerType.DOCUMENTCONVERTER));
				httpConnection.setReadTimeout(ServerManager.getHTTPReadTimeoutMillis(ServerType.DOCUMENTCONVERTER));
			} catch (Exception e) {
				ret = Optional.of(DataExceptionCodes.ERROR.create(e));
			}
		} else {
			ret = Optional.of(DataExceptionCodes.INVALID_ARGUMENT.create("No valid HTTP(s) connection"));
		}
		return ret;
	};
}

/*
 * Starts and stops the document converter inside an OSGi container. startBundle initializes
 * HttpHelper with the SSL provider, builds a ServerManager from the configuration service, then
 * hands that manager to the servlet registration and to the information MBean and metrics setup. A
 * JVM shutdown hook ends the manager if the bundle is never stopped. stopBundle terminates the
 * current manager, removes the hook and unregisters the servlet before handing over to the base
 * class.
 */
package com.calralia.documentconverter.server.osgi;

import com.calralia.config.ConfigurationService;
import com.calralia.documentconverter.HttpHelper;
import com.calralia.documentconverter.Nullable;
import com.calralia.documentconverter.impl.DocumentConverterInformation;
import com.calralia.documentconverter.impl.DocumentConverterMetrics;
import com.calralia.documentconverter.impl.LTStatistics;
import com.calralia.documentconverter.impl.ServerConfig;
import com.calralia.documentconverter.impl.ServerManager;
import com.calralia.documentconverter.impl.api.IDocumentConverterLongTermInformation;
import com.calralia.documentconverter.server.impl.DocumentConverterServlet;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementService;
import com.calralia.net.ssl.SSLSocketFactoryProvider;
import com.calralia.osgi.HousekeepingActivator;
import com.calralia.osgi.SimpleRegistryListener;

import javax.management.ObjectName;

import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// - public --------------------------------------------------------------------

public class DocumentConverterServerActivator extends HousekeepingActivator {
	/**
	 * Default constructor.
	 */
	public DocumentConverterServerActivator() {

	}
	@Override
	protected Class<?>[] getNeededServices() {
		// These services are fetched with getService in startBundle, implRegisterHttpServlet and
		// stopBundle, and each result is still null-checked there.
		return new Class<?>[]{ ConfigurationService.class, HttpService.class, SSLSocketFactoryProvider.class };

	}

	@Override
	protected void startBundle() throws Exception {
		if (LOG.isInfoEnabled()) {
			LOG.info("DC starting bundle: " + SERVICE_NAME);
		}

		final ConfigurationService aConfigurationService = getService(ConfigurationService.class);
		final SSLSocketFactoryProvider aSSLSocketFactoryProvider = getService(SSLSocketFactoryProvider.class);

		// Runs before the ServerManager is built and receives the provider even when it is null.
		HttpHelper.newInstance(aSSLSocketFactoryProvider);

		// Without a configuration service the manager is null, and both registrations below then
		// skip their work. The SSL default factory is passed only when the provider exists.
		final ServerManager aServerManager =
			(null != aConfigurationService ? ServerManager.newInstance(new ServerConfig(aConfigurationService), (null != aSSLSocketFactoryProvider ? aSSLSocketFactoryProvider.getDefault() : null)) : null);
		implRegisterHttpServlet(aServerManager);
		implRegisterInformationMBean(aServerManager);

		// The hook captures the manager created here, so it is terminated on JVM exit even if
		// stopBundle never runs; stopBundle terminates whatever ServerManager.get() returns and
		// removes this hook.
		m_shutdownHook = new Thread(() -> implTerminateServerManager(aServerManager));
		Runtime.getRuntime().addShutdownHook(m_shutdownHook);

		// keep up trackers to perform further initialization
		openTrackers();
	}

	@Override
	public void stopBundle() throws Exception {
		if (LOG.isInfoEnabled()) {
			LOG.info("DC stopping bundle: " + SERVICE_NAME);
		}

		// Uses ServerManager.get() rather than the instance from startBundle, so whatever manager
		// is current is the one terminated.
		implTerminateServerManager(ServerManager.get());

		if (null != m_shutdownHook) {
			try {
				// Removing the hook keeps it from calling terminate again at JVM exit on the
				// manager it captured.
				Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
			} catch (IllegalStateException e) {
				// the JVM is shutting down already, and the hook may be running
			}
			m_shutdownHook = null;
		}

		// unregister servlet
		final HttpService aHttpService = getService(HttpService.class);

		if (null != aHttpService)
		{
			if (LOG.isInfoEnabled()) {
				LOG.info("DC unregistering HttpServlet");
			}
			// Must match the alias used in implRegisterHttpServlet, or the servlet stays
			// registered.
			aHttpService.unregister("/documentconverterws");
		}
		super.stopBundle();
		if (LOG.isInfoEnabled()) {
			LOG.info("DC successfully unregistered bundles");
		}
	}

	/**
	 * Null-tolerant because both stopBundle and the shutdown hook may pass a null manager.
	 */
	void implTerminateServerManager(final @Nullable ServerManager aServerManager) {
		if (null != aServerManager) {
			aServerManager.terminate();
		}
	}

	// - private -------------------------------------------------------------------------------

	@SuppressWarnings("null")
	private void implRegisterInformationMBean(final @Nullable ServerManager aServerManager) {
		try {
			final String		aClassName = DocumentConverterInformation.class.getName();
			final int			aPos = aClassName.lastIndexOf('.');
			// Domain is the bundle name and the key is the simple class name, e.g.
			// "com.calralia.documentconverter:name=DocumentConverterInformation"; without a
			// '.', the full name is used.
			final ObjectName	aObjectName = new ObjectName(SERVICE_NAME, "name", (-1 == aPos ? aClassName : aClassName.substring(aPos + 1)));
			// Statistics are read only from an existing manager. When either is missing, no MBean,
			// metrics or JMX tracking is set up, and no error is logged.
			final LTStatistics    aStatistics = (null != aServerManager ? aServerManager.getStatistics() : null);

			if ((null != aServerManager) && (null != aStatistics)) {
				final DocumentConverterInformation aMBean = new DocumentConverterInformation(aStatistics, IDocumentConverterLongTermInformation.class);
				final DocumentConverterMetrics aMetrics = new DocumentConverterMetrics(aMBean);

				// Metrics are registered and both objects are attached to the manager before
				// tracking starts, so JMX exposure is the last step.
				aMetrics.registerMetrics();
				aServerManager.setMBean(aMBean);
				aServerManager.setMetrics(aMetrics);

				// make Information MBean available through JMX
				track(ManagementService.class, new SimpleRegistryListener<ManagementService>() {

					@Override
					public void added(ServiceReference<ManagementService> ref, ManagementService service) {

						try {
							// Runs each time a ManagementService appears, always under the same
							// ObjectName; removed() undoes it with that name.
							service.registerMBean(aObjectName, aMBean);
						} catch (OXException e) {
							LOG.error(e.getMessage());
						}
					}

					@Override
					public void removed(ServiceReference<ManagementService> ref, ManagementService service) {

						try {
							service.unregisterMBean(aObjectName);
						} catch (OXException e) {
							LOG.error(e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			// Any failure, including an invalid ObjectName, is logged by message only, and bundle
			// start continues.
			LOG.error(e.getMessage());
		}
	}

	private void implRegisterHttpServlet(@Nullable final ServerManager   aServerManager)
	{
		final HttpService aHttpService = getService(HttpService.class);

		if (LOG.isInfoEnabled()) {
			LOG.info("DC starting bundle to register HttpServlet");
		}

		// A null manager also leads to the else branch, even though its message names only the
		// HttpService.
		if ((null != aServerManager) && (null != aHttpService))
		{
			try
			{
				// The servlet gets the manager and its cache. Null init parameters and a null
				// HttpContext leave both to the HttpService.
				aHttpService.registerServlet("/documentconverterws", new DocumentConverterServlet(aServerManager, aServerManager.getCache()), null, null);
				if (LOG.isInfoEnabled()) {
					LOG.info("DC successfully registered HttpServlet at HttpService");
				}
			}
			catch (Exception e)
			{
				if (LOG.isErrorEnabled()) {
					LOG.error("DC unable to register HttpServlet: " + e.getMessage());
				}
			}
		}
		else
		{
			if (LOG.isErrorEnabled()) {
				LOG.error("DC unable to register HttpServlet due to unavailability of HttpService");
			}
		}
	}

	// - members-------------------------------------------------------------------------------

	private final static Logger LOG = LoggerFactory.getLogger(ServerManager.class);

	/** The symbolic name of this bundle. */
	private static final String SERVICE_NAME = "com.calralia.documentconverter";

	/**
	 * Set in startBundle and cleared in stopBundle after removal, so a second stop skips the
	 * removal.
	 */
	private Thread m_shutdownHook = null;
}

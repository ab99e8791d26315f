// Stand-in for the maker's platform HousekeepingActivator: a BundleActivator that waits for the
// needed services, then calls startBundle(), and keeps further trackers registered by track().
package com.calralia.osgi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HousekeepingActivator implements BundleActivator {

    protected abstract Class<?>[] getNeededServices();

    protected abstract void startBundle() throws Exception;

    @Override
    public void start(final BundleContext context) throws Exception {
        m_context = context;

        for (final Class<?> curClass : getNeededServices()) {
            implTrackNeeded(curClass);
        }

        for (final ServiceTracker<?, ?> curTracker : m_neededTrackers) {
            curTracker.open();
        }

        implStartIfComplete();
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        stopBundle();
    }

    @SuppressWarnings("unchecked")
    protected <S> S getService(final Class<S> serviceClass) {
        return (S) m_services.get(serviceClass);
    }

    protected <S> void track(final Class<S> serviceClass, final SimpleRegistryListener<S> listener) {
        m_trackers.add(implNewTracker(serviceClass, listener));
    }

    protected void openTrackers() {
        for (final ServiceTracker<?, ?> curTracker : m_trackers) {
            curTracker.open();
        }
    }

    protected void stopBundle() throws Exception {
        for (final ServiceTracker<?, ?> curTracker : m_trackers) {
            curTracker.close();
        }
        for (final ServiceTracker<?, ?> curTracker : m_neededTrackers) {
            curTracker.close();
        }
        m_trackers.clear();
        m_neededTrackers.clear();
        m_services.clear();
    }

    // - private ---------------------------------------------------------------

    private <S> void implTrackNeeded(final Class<S> serviceClass) {
        m_neededTrackers.add(implNewTracker(serviceClass, new SimpleRegistryListener<S>() {

            @Override
            public void added(ServiceReference<S> ref, S service) {
                m_services.putIfAbsent(serviceClass, service);
                implStartIfComplete();
            }

            @Override
            public void removed(ServiceReference<S> ref, S service) {
                m_services.remove(serviceClass, service);
            }
        }));
    }

    private <S> ServiceTracker<S, S> implNewTracker(final Class<S> serviceClass, final SimpleRegistryListener<S> listener) {
        return new ServiceTracker<S, S>(m_context, serviceClass, new ServiceTrackerCustomizer<S, S>() {

            @Override
            public S addingService(ServiceReference<S> ref) {
                final S service = m_context.getService(ref);
                listener.added(ref, service);
                return service;
            }

            @Override
            public void modifiedService(ServiceReference<S> ref, S service) {
            }

            @Override
            public void removedService(ServiceReference<S> ref, S service) {
                listener.removed(ref, service);
                m_context.ungetService(ref);
            }
        });
    }

    private void implStartIfComplete() {
        synchronized (m_services) {
            if (m_started || (m_services.size() < getNeededServices().length)) {
                return;
            }
            m_started = true;
        }

        try {
            startBundle();
        } catch (Exception e) {
            LOG.error("Error while starting bundle: " + e.getMessage(), e);
        }
    }

    // - members ---------------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(HousekeepingActivator.class);

    private volatile BundleContext m_context;

    private final ConcurrentHashMap<Class<?>, Object> m_services = new ConcurrentHashMap<>();

    private final List<ServiceTracker<?, ?>> m_neededTrackers = new ArrayList<>();

    private final List<ServiceTracker<?, ?>> m_trackers = new ArrayList<>();

    private boolean m_started = false;
}

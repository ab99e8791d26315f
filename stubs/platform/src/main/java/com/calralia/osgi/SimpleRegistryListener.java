// Stand-in for the maker's platform SimpleRegistryListener: callbacks of a tracked service.
package com.calralia.osgi;

import org.osgi.framework.ServiceReference;

public interface SimpleRegistryListener<S> {

    void added(ServiceReference<S> ref, S service);

    void removed(ServiceReference<S> ref, S service);
}

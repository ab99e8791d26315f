/*
 * Lifecycle of one backend reached through UNO: launch starts it from descriptor-style settings,
 * its factories, context and desktop are then used, and shutdown or kill end it.
 */
package com.calralia.documentconverter;

import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.XComponentContext;

public interface IInstance
{
    boolean launch(BackendType _backendType, String _backendInstallPath, String _backendUserPath, long _maxVMemMB);
    void shutdown();
    void kill();

    boolean isValid();
    boolean isConnected();

    XMultiComponentFactory getComponentFactory();
    XComponentContext getDefaultContext();
    XMultiServiceFactory getFilterFactory();
    XDesktop getDesktop();
}

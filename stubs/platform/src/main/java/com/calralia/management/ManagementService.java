// Stand-in for the maker's platform ManagementService: MBean (un)registration on the platform MBeanServer.
package com.calralia.management;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import com.calralia.exception.OXException;

public class ManagementService {

    public void registerMBean(final ObjectName objectName, final Object mbean) throws OXException {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, objectName);
        } catch (Exception e) {
            throw new OXException("Unable to register MBean " + objectName + ": " + e.getMessage(), e);
        }
    }

    public void unregisterMBean(final ObjectName objectName) throws OXException {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (Exception e) {
            throw new OXException("Unable to unregister MBean " + objectName + ": " + e.getMessage(), e);
        }
    }
}

# Stand-in for the office engine's own UNO services used by REInstance:
# com.sun.star.config.OxAliveService (property OxGetPID: the office process id as a string) and
# com.sun.star.config.OxRemoteProxyService (properties OxRemoteProxy and OxURLResolverHandler, only kept).
import os

import uno
import unohelper
from com.sun.star.beans import XPropertySet, XPropertySetInfo, UnknownPropertyException, Property
from com.sun.star.lang import XServiceInfo


class PropertySetInfo(unohelper.Base, XPropertySetInfo):
    def __init__(self, names):
        self.props = tuple(Property(name, i, uno.getTypeByName("any"), 0) for i, name in enumerate(names))

    def getProperties(self):
        return self.props

    def getPropertyByName(self, name):
        for prop in self.props:
            if prop.Name == name:
                return prop
        raise UnknownPropertyException(name, self)

    def hasPropertyByName(self, name):
        return any(prop.Name == name for prop in self.props)


class OxPropertyService(unohelper.Base, XPropertySet, XServiceInfo):
    IMPL_NAME = None
    SERVICE_NAME = None

    def __init__(self, ctx, *args):
        self.values = {}

    def getPropertySetInfo(self):
        return PropertySetInfo(self.values.keys())

    def setPropertyValue(self, name, value):
        if name not in self.values:
            raise UnknownPropertyException(name, self)
        self.values[name] = value

    def getPropertyValue(self, name):
        if name not in self.values:
            raise UnknownPropertyException(name, self)
        return self.values[name]

    def addPropertyChangeListener(self, name, listener):
        pass

    def removePropertyChangeListener(self, name, listener):
        pass

    def addVetoableChangeListener(self, name, listener):
        pass

    def removeVetoableChangeListener(self, name, listener):
        pass

    def getImplementationName(self):
        return self.IMPL_NAME

    def supportsService(self, name):
        return name == self.SERVICE_NAME

    def getSupportedServiceNames(self):
        return (self.SERVICE_NAME,)


class OxAliveService(OxPropertyService):
    IMPL_NAME = "readerengine.stub.OxAliveService"
    SERVICE_NAME = "com.sun.star.config.OxAliveService"

    def __init__(self, ctx, *args):
        OxPropertyService.__init__(self, ctx, *args)
        self.values["OxGetPID"] = str(os.getpid())

    def setPropertyValue(self, name, value):
        self.getPropertyValue(name)     # read only


class OxRemoteProxyService(OxPropertyService):
    IMPL_NAME = "readerengine.stub.OxRemoteProxyService"
    SERVICE_NAME = "com.sun.star.config.OxRemoteProxyService"

    def __init__(self, ctx, *args):
        OxPropertyService.__init__(self, ctx, *args)
        self.values["OxRemoteProxy"] = ""
        self.values["OxURLResolverHandler"] = None


g_ImplementationHelper = unohelper.ImplementationHelper()
g_ImplementationHelper.addImplementation(OxAliveService, OxAliveService.IMPL_NAME, (OxAliveService.SERVICE_NAME,))
g_ImplementationHelper.addImplementation(OxRemoteProxyService, OxRemoteProxyService.IMPL_NAME, (OxRemoteProxyService.SERVICE_NAME,))

// Stand-in for the office engine's own UNO interface XInteractionURLResolver, absent from LibreOffice's jars:
// a continuation that gives the URL to resolve and takes the URL of the resolved local copy.
package com.sun.star.task;

import com.sun.star.lib.uno.typeinfo.MethodTypeInfo;
import com.sun.star.lib.uno.typeinfo.TypeInfo;

public interface XInteractionURLResolver extends XInteractionContinuation {

    String getSourceURL();

    void setTargetURL(String targetURL);

    TypeInfo[] UNOTYPEINFO = {
        new MethodTypeInfo("getSourceURL", 0, 0),
        new MethodTypeInfo("setTargetURL", 1, 0)
    };
}

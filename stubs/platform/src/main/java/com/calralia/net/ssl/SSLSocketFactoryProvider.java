// Stand-in for the maker's platform SSLSocketFactoryProvider: hands out the JVM's default SSL socket factory.
package com.calralia.net.ssl;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketFactoryProvider {

    public SSLSocketFactory getDefault() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}

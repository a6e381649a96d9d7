/*
 * Gives an SSL factory with trust flags fixed at 15, using the given proxy or none.
 */
package com.norsarix.comm.http;

import com.norsarix.comm.proxy.Proxy;

public class NoOpSSLProtocolSocketFactory extends ConfigurableSSLProtocolSocketFactory {
    public NoOpSSLProtocolSocketFactory(Proxy proxy) {
    	super(proxy, (short) 15);
    }
    
    public NoOpSSLProtocolSocketFactory() {
    	this(null);
    }
}

package com.norsarix.jmx;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Base of the helpers that look up a service in JNDI when it is not injected.
 */
public class GenericServiceHelper {

    /**
     * Looks the names up in order and returns the first service bound. When none is bound, returns
     * null, or throws NameNotFoundException if the service is required. Other naming failures
     * (such as no JNDI provider) are thrown; an object that is not an iface throws
     * ClassCastException.
     */
    public Object findService(Class iface, String[] jndiNames, boolean required) throws NamingException {
        InitialContext ctx = new InitialContext();
        try {
            for (int i = 0; i < jndiNames.length; i++) {
                try {
                    return iface.cast(ctx.lookup(jndiNames[i]));
                }
                catch (NameNotFoundException ignore) {}
            }
        }
        finally {
            ctx.close();
        }
        if (required)
            throw new NameNotFoundException(iface.getName() + " not bound");
        return null;
    }
}

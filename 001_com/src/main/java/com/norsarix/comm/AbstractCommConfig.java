/*
 * Holds comm objects keyed by module name in a synchronized map that a subclass fills from a
 * configuration file through load and putCommObject. Every getCommObject call first runs
 * reload(false), which compares the file's modification time with the one stored at the last load.
 * It calls load again only when the two differ, so edits to the file take effect on the next
 * lookup.
 */
package com.norsarix.comm;

import com.norsarix.config.ConfigurationException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract config parser that keeps comm objects and reloads them when the
 * configuration file changes.
 */
public abstract class AbstractCommConfig {
    
    protected Logger log = Logger.getLogger(this.getClass());
    
    private Map commMethods   = null;
    private File configFile   = null;
    /**
     * Holds -1 until the first load; after that it holds the file timestamp seen when load last
     * returned.
     */
    private long lastModified = -1;
    
    protected final void init(File configFile) throws ConfigurationException {
        this.configFile = configFile;
        this.reload(true);
    }
    
    protected abstract void load(File configFile) 
        throws ConfigurationException;
    
    public synchronized void reload(boolean force) 
        throws ConfigurationException {
        long mod = this.configFile.lastModified();
        if (!force && mod==this.lastModified) {
            // The file hasn't been changed, nothing more to do.
            return;
        }
        
        if (this.log.isDebugEnabled()) {
            this.log.debug("*** Loading configuration file " + 
                    this.configFile.getAbsolutePath() + " ***");
        } 
        
        this.load(this.configFile);
        // Stored only after load returns, so a load that throws leaves the old stamp and the next
        // lookup tries again.
        this.lastModified = mod;
    }
    
    protected final void putCommObject(String module, Object obj) {
        this.commMethods.put(module, obj);
    }
    
    protected final Object getCommObject(String module) 
        throws ConfigurationException {
        this.reload(false);
        
        return this.commMethods.get(module);
    }

    protected final void clearCommObjects() {
        this.commMethods.clear();
    }

    protected final int getCommObjectsSize() {
        return this.commMethods.size();
    }
    
    public AbstractCommConfig(File configFile) throws ConfigurationException {
        this.commMethods =
            Collections.synchronizedMap(new HashMap());
        if (configFile != null) {
            this.init(configFile);
        }
    }
}

/*
 * Keeps one process-wide JCEKS keystore of secret keys on disk and mirrors its entries in an
 * in-memory map for lookups. A createInstance call must come first: it builds the single instance,
 * which loads the file or, when creation is allowed, initialises and writes an empty one.
 * getInstance only returns that instance. Keys are added or generated under lower-cased aliases,
 * put into both the KeyStore and the map, and every change rewrites the whole file through
 * store(). All entries are protected by the store password, which also protects the file.
 */
package com.norsarix.keystore;

import com.norsarix.sec.CryptoUtils;
import com.norsarix.util.StringConversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class PostXKeyStore
{
    public static final String Ident = "$Id: PostXKeyStore.java,v 1.9 2015-04-17 17:14:57 jdoe Exp $";
    private static final Logger log = Logger.getLogger(PostXKeyStore.class);

    public static final String KEYSTORE_FILENAME = "pxkeystore";
    public static final int DEFAULT_KEYSIZE = 24;
    public static final String DEFAULT_KEYALGORITHM = "AES";
    private static final String KEYSTORE_TYPE = "JCEKS";

    /**
     * Set by the first createInstance call only; later calls return it unchanged and ignore the
     * file, password and create flag they pass.
     */
    private static PostXKeyStore _instance  = null;

    private File keyStoreFile;
    private KeyStore kstore = null;
    private char[] storePassword;
    /**
     * Alias-to-key cache filled by load() and updated on each add, so lookups skip the KeyStore.
     * It is a plain HashMap, and the getters and adders do not lock it.
     */
    private Map keyMap = new HashMap();

    private PostXKeyStore() throws KeyStoreException
    {
        // Reads the postx.home system property, so the file is conf/pxkeystore under that
        // directory. This path always permits creation and uses an empty password.
        File configHome = new File(System.getProperty("postx.home"), "conf/");
        File ksFile = new File(configHome, KEYSTORE_FILENAME);
        // A missing file is created, with its conf directory.
        configHome.mkdirs();
        load(ksFile, null, true);
    }
    private PostXKeyStore( File ksFile, String storePassword, boolean create) throws KeyStoreException
    {
        load(ksFile, storePassword, create);
    }
    /**
     * Throws instead of building an instance, so one of the createInstance overloads must have run
     * first.
     */
    public synchronized static PostXKeyStore getInstance() throws KeyStoreException
    {
    	if (null == _instance)
        {
            throw new KeyStoreException("The KeyStore has not been initialized with createInstance()");
        }
    	return _instance;
    }
    public synchronized static PostXKeyStore createInstance() throws KeyStoreException
    {
        if(null==_instance)
        {
            _instance = new PostXKeyStore();
        }
        return _instance;
    }
    /**
     * Passes create as false, so a missing file raises KeyStoreException instead of being written.
     */
    public synchronized static PostXKeyStore createInstance(File keyStoreFile, String password) throws KeyStoreException
    {
        if(null==_instance)
        {
            _instance = new PostXKeyStore( keyStoreFile, password, false );
        }
        return _instance;
    }
    public synchronized static PostXKeyStore createInstance(File keyStoreFile, String password, boolean create) throws KeyStoreException
    {
        if(null==_instance)
        {
            _instance = new PostXKeyStore( keyStoreFile, password, create);
        }
        return _instance;
    }
    public boolean containsKey(String alias)
    {
        // Lower-cases the argument to match the lower-cased aliases used by addKey and createKey,
        // so lookups ignore case. A null alias throws NullPointerException.
        return keyMap.containsKey(alias.toLowerCase());
    }
    public Key getKey(String alias)
    {
        return (Key)keyMap.get(alias.toLowerCase());
    }
    public byte[] getKeyValue(String alias)
    {
        Key key = (Key)keyMap.get(alias.toLowerCase());
        return key.getEncoded();
    }
    public void addKey(String alias, String key) throws KeyStoreException
    {
        SecretKeySpec secretKey = new SecretKeySpec(StringConversion.stringToBytes(key), DEFAULT_KEYALGORITHM);
        addKey(alias, secretKey);
    }
    public void addKey(String alias, Key secretKey) throws KeyStoreException
    {
        try
        {
            // The entry is protected by the store password itself, which load() relies on when it
            // reads every key back with that same password.
            kstore.setKeyEntry(alias.toLowerCase(), secretKey, storePassword, null);
            // The map changes only after setKeyEntry succeeds, so a rejected key never enters the
            // cache. A failure in store() still leaves both in-memory copies updated.
            keyMap.put(alias.toLowerCase(), secretKey);
            store();
        }
        catch(Exception e)
        {
            // Any failure, including one from store(), is rethrown with only its message; the
            // original exception is not attached as the cause.
            throw new KeyStoreException("Unable to add key to the keystore: "+e.getMessage());
        }
    }
    public Key createKey(String alias) throws KeyStoreException
    {
        return createKey(alias, DEFAULT_KEYALGORITHM, DEFAULT_KEYSIZE);
    }
    public Key createKey(String alias, String algorithm, int keyLength) throws KeyStoreException
    {
        // With the defaults this fills 24 random bytes, giving a 192-bit AES key.
        byte[] randomKey = CryptoUtils.randomBytes(new byte[keyLength]);
        SecretKeySpec secretKey = new SecretKeySpec(randomKey, algorithm);
        kstore.setKeyEntry( alias.toLowerCase(), secretKey, storePassword, null);
        keyMap.put(alias.toLowerCase(), secretKey);
        store();
        // Reads back through the map, so the caller receives the same key object that was just
        // stored.
        return getKey(alias);
    }
    
    private void store() throws KeyStoreException
    {
        FileOutputStream fos = null;
        try
        {
            // Opening the stream truncates the file, and the whole keystore is rewritten on each
            // save.
            fos = new FileOutputStream(keyStoreFile);
            kstore.store(fos, storePassword);
        }
        catch (GeneralSecurityException ex)
        {
            throw new KeyStoreException("Security error while saving KeyStore '"+keyStoreFile.getAbsolutePath()+"'", ex);
        }
        catch (IOException ex)
        {
            throw new KeyStoreException("IO error while saving KeyStore '"+keyStoreFile.getAbsolutePath()+"'", ex);
        }
        finally
        {
            if(fos != null) try { fos.close(); } catch(Exception e) {}
        }
    }
    private void load( File keyStoreFile, String storePassword, boolean create) throws KeyStoreException
    {
        if(!keyStoreFile.exists() && !create)
            throw new KeyStoreException("KeyStore file \""+keyStoreFile.getAbsolutePath()+"\" does not exist");
        this.keyStoreFile = keyStoreFile;
        // A null password becomes an empty char array, which then protects both the file and every
        // entry.
        this.storePassword = storePassword == null ? new char[0] : storePassword.toCharArray();
        kstore = KeyStore.getInstance(KEYSTORE_TYPE);
        log.info("Loading keystore file \""+keyStoreFile.getAbsolutePath()+"\"");
        load();
    }
    private void load() throws KeyStoreException
    {
        if( keyStoreFile == null )
            throw new KeyStoreException("KeyStore has not been initialised");
        FileInputStream is = null;
        try
        {
            // a missing file leaves the stream null, which initialises an empty keystore
            if(keyStoreFile.exists()) is = new FileInputStream(keyStoreFile);
            // When the file is absent the stream is still null here, and KeyStore.load initialises
            // an empty store.
            kstore.load(is, storePassword);
            // Cleared only after the file has loaded, so a load that throws leaves the previous
            // cache in place.
            keyMap.clear();
            for(Enumeration aliases = kstore.aliases(); aliases.hasMoreElements(); )
            {
                String alias = (String)aliases.nextElement();
                // Each entry is read with the store password, so an entry saved under another
                // password fails here and surfaces as the security error below.
                Key secretKey = kstore.getKey(alias, storePassword);
                keyMap.put(alias, secretKey);
            }
        }
        catch (GeneralSecurityException ex)
        {
            throw new KeyStoreException("Security error while loading KeyStore '"+keyStoreFile.getAbsolutePath()+"'", ex);
        }
        catch (IOException ex)
        {
            throw new KeyStoreException("IO error while loading KeyStore '"+keyStoreFile.getAbsolutePath()+"'", ex);
        }
        finally
        {
            // Runs after success or failure. A missing file is written out by store(); otherwise
            // the stream is closed and any close error is ignored.
            if(is == null && !keyStoreFile.exists())
            {
                // The file is missing, so the freshly initialised store is written,
                // creating it.
                store();
            }
            else
            {
                try { is.close(); } catch(Exception e) {}
            }
        }
    }
}

/*
 * Builds 20-byte identifiers from 4 random bytes, the 8-byte big-endian creation time and an
 * 8-byte machine ID, and renders them as lowercase hex. Message-IDs wrap that hex in
 * MESSAGE_ID_PREFIX, a two-character locality and "@hostname". The static getTime and getLocality
 * methods parse the time and locality back out by fixed offsets. A single static MachineID,
 * replaceable via setMachineID or skipLocalHostRetrieval, supplies the trailing bytes and the
 * hostname for every identifier made afterwards.
 */
package com.norsarix.util;

import com.norsarix.sec.CryptoUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Generator for <code>Message-ID</code> and UUID strings.
 */
public final class UUID {

    /** RCS information */
    public static final String Ident = "$Id: UUID.java,v 1.7 2010-06-02 09:49:18 bob Exp $";

    /**
     * formMessageID cuts any longer Message-ID to this many characters, which can shorten the
     * hostname part.
     */
    private static final int MAX_MESSAGE_ID_LEN = 128;
    /**
     * Count of leading random bytes in each binary UUID; MachineID uses twice this for its own
     * length.
     */
    private static final int RANDOM_BYTES = 4;
    private static final String MESSAGE_ID_PREFIX = "|1";

    /**
     * Substituted when no locality is given; its length (2) is the required length of any supplied
     * locality.
     */
    public static final String UNKNOWN_LOCALITY = "__";

    /**
     * The same millisecond value is encoded into id, so getTime() matches what getTime(byte[])
     * would decode from it.
     */
    private long t;

    private String locality;
    private byte[] id;
    
    public UUID() {
        this (null);
    }
    
    /**
     * Rejects a locality that is neither null nor exactly two characters, before any bytes are
     * generated.
     */
    public UUID (String locality) {
        this.t = System.currentTimeMillis();
        if (locality != null && locality.length() != 2) {
            throw new IllegalArgumentException ("locality must be 2 characters long");
        }
        this.locality = locality;
        id = getBinaryUUID (t);
    }

    /**
     * Initialised when the class loads, so the local host lookup runs once unless the system
     * property in MachineID disables it.
     */
    private static MachineID machineID = new MachineID (true);
    
    public static MachineID getMachineID () {
        return machineID;
    }
        
    /**
     * Only identifiers made after this call use the new bytes and hostname; existing instances
     * keep their id arrays.
     */
    public static void setMachineID (MachineID machineID) {
        UUID.machineID = machineID;
    }
    
    /**
     *  Get the string representation of this UUID.
     * @return <code>String</code>, default string representation of UUID
     */
    public String toString() {
        return StringConversion.bytesToHexString (id).toLowerCase();
    }
    
    public String getLocality() {
        return locality;
    }
    
    public long getTime() { 
        return t;
    }

    /**
     * Uses this instance's locality and hex rather than fresh random bytes, so repeated calls
     * return the same string.
     */
    public String getPostXMessageID() { 
        return formMessageID (locality, toString());
    }

    public boolean equals (Object obj) { 
        if (obj instanceof UUID) { 
            return Arrays.equals (id, ((UUID) obj).id);
        }
        return false;
    }

    /**
     *  The HashCode for UUID.
     * @return <code>int</code> hashcode for UUID
     */
    public int hashCode() {
        return id.hashCode();
    }

    public static byte[] getBinaryUUID () { 
        return getBinaryUUID (System.currentTimeMillis());
    }

    /**
     * Layout: bytes 0-3 random, 4-11 time, then the machine ID, so with an 8-byte machine ID the
     * result is 20 bytes, or 40 hex characters.
     */
    public static byte[] getBinaryUUID (long t) {
        int j = 0;
        byte[] m = machineID.getMachineID();
        byte[] b = new byte[8 + RANDOM_BYTES + m.length];
        byte r[] = new byte [RANDOM_BYTES];

        CryptoUtils.randomBytes (r);
        System.arraycopy (r, 0, b, j, r.length);
        j += r.length;
        
        // Writes the time big-endian: the lowest byte goes to b[j+7] first, then t shifts right by
        // 8, ending with the highest byte in b[j].
        for (int i = 7; i >= 0; i--) {
            b[j + i] = (byte) (t & 0xFF);
            t >>= 8;
        }
        j += 8;
        System.arraycopy (m, 0, b, j, m.length);
        return b;
    }

    public static String getUUID() {
        return StringConversion.bytesToHexString (getBinaryUUID (System.currentTimeMillis())).toLowerCase();
    }

    public static String getMessageID() { 
        return getMessageID (null);
    }
    
    public static String getMessageID (String locality) { 
        if (locality != null && locality.length() != UNKNOWN_LOCALITY.length()) {
            throw new IllegalArgumentException ("locality must be " + UNKNOWN_LOCALITY.length() + " characters long");
        }
        return formMessageID (locality, getUUID());
    }
        
    /**
     * For example, with no locality the result is MESSAGE_ID_PREFIX, "__", 40 hex digits, "@" and
     * the hostname, truncated to 128 characters.
     */
    private static String formMessageID (String locality, String uuid) {
        String msgId = MESSAGE_ID_PREFIX + (locality == null ? UNKNOWN_LOCALITY : locality) + uuid + "@" + machineID.getHostname();
        if (msgId.length() > MAX_MESSAGE_ID_LEN) { 
            msgId = msgId.substring (0, MAX_MESSAGE_ID_LEN);
        }
        return msgId;
    }

    public static long getTime (byte[] uuid) {
        // Twelve bytes cover the random prefix plus the time field; the machine ID part is not
        // needed.
        if (uuid.length < 12) {
            throw new IllegalArgumentException ("old or invalid Message-ID");
        }            
        long t = 0;
        for (int i = RANDOM_BYTES; i < RANDOM_BYTES + 8; i++) {
            t = (t << 8) + (uuid[i] & 0xFF);
        }
        return t;
    }
    
    public static long getTime (String messageID) {
        if (!messageID.startsWith (MESSAGE_ID_PREFIX)) {
            throw new IllegalArgumentException ("old or invalid Message-ID");
        }            
        // Skips the prefix (2), the locality (2) and the hex of the random bytes (8), so the
        // time's 16 hex digits start at index 12.
        int j = MESSAGE_ID_PREFIX.length() + UNKNOWN_LOCALITY.length() + 2*RANDOM_BYTES;
        if (messageID.length() < j + 16) {
            throw new IllegalArgumentException ("malformed Message-ID");
        }            
        long t = 0;
        for (int i = 0; i < 16; i++) {
            t <<= 4;
            char c = messageID.charAt (j+i);
            // Each hex digit adds four bits; the low nibble of an ASCII digit is its value.
            if ('0' <= c && c <= '9') {
                t += c&0xF;
            } 
            else if ('a' <= c && c <= 'f') {
                // For letters the low nibble of 'a' or 'A' is 1, so 9 + 1 gives 10, and 'f' gives
                // 15.
                t += 9 + (c&0xF);
            } 
            else if ('A' <= c && c <= 'F') {
                t += 9 + (c&0xF);
            } 
            else {
                throw new IllegalArgumentException ("malformed Message-ID");
            }
        }
        return t;
    }
    
    public static String getLocality (String messageID) { 
        if (!messageID.startsWith (MESSAGE_ID_PREFIX)) {
            throw new IllegalArgumentException ("old or invalid Message-ID");
        }            
        // Only the prefix and the two locality characters must be present; the rest of the string
        // is not checked.
        if (messageID.length() < MESSAGE_ID_PREFIX.length() + UNKNOWN_LOCALITY.length()) {
            throw new IllegalArgumentException ("malformed Message-ID");
        }            
        return messageID.substring (MESSAGE_ID_PREFIX.length(), MESSAGE_ID_PREFIX.length()+UNKNOWN_LOCALITY.length());
    }

    /**
     * Replaces the shared MachineID with one built without a host lookup, giving hostname
     * "localhost" and random bytes.
     */
    public static void skipLocalHostRetrieval() { 
        machineID = new MachineID (false);
    }
    
    public static void main (String[] args) { 
        boolean uuid = true;
        boolean time = false;
        String s = "";
        long t0, td;
        int count = 0, i;

        // Modes: -t times getUUID for ten seconds, an integer prints that many values, anything
        // else is parsed as Message-IDs.
        if (args.length == 0 || args[0].equals ("-?")) { 
            System.err.println ("usage: " + UUID.class.getName() + " [ -t | [-]<n> | Message-ID ]");
        } 
        else if (args[0].equals("-t")) { 
            t0 = System.currentTimeMillis();
            td = 0;
            while ((td = System.currentTimeMillis() - t0) < 10000) { 
                s = getUUID();
                count++;
            }
            System.out.println (s);
            System.out.println ((double) count/td * 1000.0 + " per second");
        } else {
            try { 
                // A positive count prints UUIDs; zero or a negative count prints that many
                // Message-IDs instead, so 0 prints nothing.
                if ( (count = Integer.parseInt (args[0])) <= 0) { 
                    uuid = false;
                    count = -count;
                }
                while (count-- > 0) { 
                    System.out.println (uuid ? UUID.getUUID() : UUID.getMessageID());
                }
            } catch (NumberFormatException nfe) { 
                // A non-numeric first argument means every argument is treated as a Message-ID
                // whose locality and time are printed.
                i = 0;
                do { 
                    s = args[i];
                    System.out.println ("Locality: " + UUID.getLocality (s));
                    long t = UUID.getTime (args[i]);
                    System.out.println ("    Time: " + new java.util.Date(t) + " (" + t + ")");
                    i++;
                } while (i < args.length);
            }
        }
    }
    
    public static class MachineID {
        private String hostname;
        private byte[] bMachineId;
        
        /**
         * The system property com.norsarix.skip_resolving_localhost, read via Boolean.getBoolean,
         * overrides the argument and skips the lookup; a failed lookup is treated the same as a
         * skipped one.
         */
        MachineID (boolean getLocalhost) {
            // Setting the system property com.norsarix.skip_resolving_localhost to true skips the
            // host lookup.
            if (Boolean.getBoolean ("com.norsarix.skip_resolving_localhost")) {
                getLocalhost = false;
            }
            InetAddress localhost = null;
            if (getLocalhost) {
                try {
                    localhost = InetAddress.getLocalHost();
                } catch (UnknownHostException e) {
                    // continue
                }
            }
            String h = localhost == null ? null : localhost.getHostName();
            hostname = h == null || h.length() == 0 ? "localhost" : h;
            byte id[] = new byte[RANDOM_BYTES * 2];
            CryptoUtils.randomBytes (id);
            
            if (localhost != null) {
                byte[] addr = localhost.getAddress();
                // Host address bytes overwrite the start of the random array: an IPv4 address
                // fills bytes 0-3, while a 16-byte address is cut to 8.
                System.arraycopy (addr, 0, id, 0, addr.length > id.length ? id.length : addr.length);                    
            } else { 
                // Without an address the bytes stay random except 0 and 3, which are set to 0xFF.
                id[3] = (byte) 0xFF;
                id[0] = (byte) 0xFF;
            }
            bMachineId = id;
        }
            
        public String getHostname() {
            return hostname;
        }
        
        public byte[] getMachineID() {
            return bMachineId;
        }
    }
}

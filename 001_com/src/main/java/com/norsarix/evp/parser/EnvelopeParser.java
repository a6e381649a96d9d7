/*
 * Base for a chain of envelope settings sources: each parser holds an optional previous parser,
 * and each getter that takes a default forwards to it, so a query walks the chain until its end
 * returns the caller's default. The no-argument getters fix that default and call the
 * default-taking form, which a subclass can override to answer from its own data before falling
 * back. Static helpers turn setting strings into addresses, locality codes, booleans, algorithm
 * pairs, compression modes and line endings, throwing IllegalArgumentException on input they
 * reject, while parsePRNG stores a PRNG setting on the instance itself.
 */
package com.norsarix.evp.parser;

import com.norsarix.evp.EnvelopeDefaults;
import com.norsarix.evp.builder.EnvelopeBuilder;
import com.norsarix.evp.builder.TOC;
import com.norsarix.util.PostXUtil;
import com.norsarix.util.StringConversion;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public abstract class EnvelopeParser {
	public static final String Ident = "$Id: EnvelopeParser.java,v 1.17 2015-03-26 07:30:45 devuser Exp $";
	
	/**
	 * Compression modes produced by parseCompression; the default -1 used by getCryptCompression
	 * and getPlainCompression equals COMP_CONDITIONAL.
	 */
	public static final int COMP_CONDITIONAL = -1;
	public static final int COMP_NONE = 0;
	public static final int COMP_COMPRESS = 1;
	
	public static final int KEY_SIZE_DEFAULT = 0;
	public static final int KEY_SIZE_EXPORT = 0;
	
	/**
	 * Next parser asked when this one gives no answer; null marks the end of the chain, where
	 * defaults are returned.
	 */
	protected EnvelopeParser prev;
	protected Vector toc = null;

	/**
	 * Set only by parsePRNG; while true, the PRNG getters return the two fields below and consult
	 * neither prev nor the default.
	 */
	protected boolean havePRNG = false;
	protected String PRNGAlgorithm = null;
	protected int PRNGSize = 0;
	
	protected EnvelopeParser (EnvelopeParser prev) {
		this.prev = prev;
	}
	
	public boolean getAddMessageBar() {
		return getAddMessageBar(false);
	}
	
	/**
	 * Pattern shared by the getters below: the caller's default is passed to prev unchanged, so
	 * the value chosen by the outermost no-argument call is what the chain's end returns.
	 */
	public boolean getAddMessageBar(boolean deflt) {
		return prev != null ? prev.getAddMessageBar(deflt) : deflt;
	}
	
	public String getDateFormat() {
		return getDateFormat(EnvelopeDefaults.DATE_FORMAT);
	}
	
	public String getDateFormat(String deflt) {
		return prev != null ? prev.getDateFormat(deflt) : deflt;
	}
	
	public boolean getEmbedKeyInEnvelope() {
		return getEmbedKeyInEnvelope(false);
	}
	
	public boolean getEmbedKeyInEnvelope(boolean deflt) {
		return prev != null ? prev.getEmbedKeyInEnvelope(deflt) : deflt;
	}
	
	public boolean getEnvelopeSigned() {
		return getEnvelopeSigned(false);
	}
	
	public boolean getEnvelopeSigned(boolean deflt) {
		return prev != null ? prev.getEnvelopeSigned(deflt) : deflt;
	}
	
	public String getGPTBaseURL() {
		return getGPTBaseURL(EnvelopeDefaults.GPT_BASE_URL);
	}
	
	public String getGPTBaseURL(String deflt) {
		return prev != null ? prev.getGPTBaseURL(deflt) : deflt;
	}
	
	public Locale getLocale() {
		return getLocale(EnvelopeDefaults.LOCALE);
	}

	public Locale getForcedLocale() {
		return getForcedLocale(EnvelopeDefaults.LOCALE);
	}
	
	public static Locale parseLocaleStr(String localeStr) {
		return StringConversion.stringToLocale(localeStr);
	}
	
	public Locale getLocale(Locale deflt) {
		return prev != null ? prev.getLocale(deflt) : deflt;
	}

	public Locale getForcedLocale(Locale deflt) {
		return prev != null ? prev.getForcedLocale(deflt) : deflt;
	}
	
	public boolean getSendReturnReceipt() {
		return getSendReturnReceipt(false);
	}
	
	public boolean getSendReturnReceipt(boolean deflt) {
		return prev != null ? prev.getSendReturnReceipt(deflt) : deflt;		
	}
	
	public boolean getSkipRules() {
		return getSkipRules(false);
	}
	
	public boolean getSkipRules(boolean deflt) {
		return prev != null ? prev.getSkipRules(deflt) : deflt;
	}
	
	/**
	 * Unlike most boolean settings here, this one defaults to true, as getShowRecipientMenu does.
	 */
	public boolean getSuppressAppletForOpen() {
		return getSuppressAppletForOpen(true);		
	}
	
	public boolean getSuppressAppletForOpen(boolean deflt) {
		return prev != null ? prev.getSuppressAppletForOpen(deflt) : deflt;		
	}
	
	public String getTimeFormat() {
		return getTimeFormat(EnvelopeDefaults.TIME_FORMAT);
	}
	
	public String getTimeFormat(String deflt) {
		return prev != null ? prev.getTimeFormat(deflt) : deflt;		
	}
	
	public int getCryptCompression () {
		return getCryptCompression(-1);
	}
	
	public int getCryptCompression (int deflt) {
		return prev != null ? prev.getCryptCompression(deflt) : deflt;
	}
	
	public boolean getOpenInSameWindow () {
		return getOpenInSameWindow(false);
	}
	
	public boolean getOpenInSameWindow (boolean deflt) {
		return prev != null ? prev.getOpenInSameWindow(deflt) : deflt;
	}
	
	public int getPlainCompression () {
		return getPlainCompression(-1);
	}
	
	public int getPlainCompression (int deflt) {
		return prev != null ? prev.getPlainCompression(deflt) : deflt;	
	}
	
	public boolean getShowRecipientMenu () {
		return getShowRecipientMenu(true);
	}
	
	public boolean getShowRecipientMenu (boolean deflt) {
		return prev != null ? prev.getShowRecipientMenu(deflt) : deflt;
	}
	
	public int getMessageSensitivity () {
		return getMessageSensitivity(50);	
	}
	
	public int getMessageSensitivity (int deflt) {
		return prev != null ? prev.getMessageSensitivity(deflt) : deflt;
	}
	
	public int getMaxBadPasswords() {
		return getMaxBadPasswords(0);
	}
	
	public int getMaxBadPasswords(int deflt) {
		return prev != null ? prev.getMaxBadPasswords(deflt) : deflt;
	}
	
	public String getAttachmentName() {
		return getAttachmentName(null);
	}
	
	public String getAttachmentName(String deflt) {
		return prev != null ? prev.getAttachmentName(deflt) : deflt;
	}
	
	public String getPrefix() {
		return getPrefix("");
	}
	
	public String getPrefix(String deflt) {
		return prev != null ? prev.getPrefix(deflt) : deflt;
	}
	public String getEnvelopeProfileName() {
		return getEnvelopeProfileName(EnvelopeDefaults.ENVELOPE_PROFILE_NAME);
	}
	
	public String getImageProfileName(String deflt) {
		return prev != null ? prev.getImageProfileName(deflt) : deflt;
	}
	public String getImageProfileName() {
		return getImageProfileName(EnvelopeDefaults.IMAGE_PROFILE_NAME);
		
	}
	
	public String getReadNotificationDate(String deflt) {
		return prev != null ? prev.getReadNotificationDate(deflt) : deflt;
	}
	public String getReadNotificationDate() {
		return getReadNotificationDate(EnvelopeDefaults.READ_NOTIFICATION_DATE);
	}
	public String getExpirationDate(String deflt) {
		return prev != null ? prev.getExpirationDate(deflt) : deflt;
	}
    public String getExpirationDate() {
		return getExpirationDate(EnvelopeDefaults.EXPIRATION_DATE);
    }
	public String getEnvelopeProfileName(String deflt) {
		return prev != null ? prev.getEnvelopeProfileName(deflt) : deflt;
	}
	
	public String getName() {
		return getName("");
	}

	/**
	 * Returns the file name of the first table-of-contents entry whose flags share a bit with 0xa
	 * (flags 0x2 or 0x8 match, 0x5 does not) before asking prev.
	 */
	public String getName(String deflt) {
        // Any exception, including the NullPointerException raised when getTableOfContents returns
        // null, falls through to the chain lookup below.
        try { 
            Vector t = getTableOfContents();
            for(Enumeration e = t.elements(); e.hasMoreElements();) {
                TOC toc = (TOC) e.nextElement();
                if((toc.getFlags() & 0xa) != 0) {
                    return toc.getFileName();
                } 
                
            }
            
        } catch (Exception e) {
            // fall back to the previous parser or the default
        }
		return prev != null ? prev.getName(deflt) : deflt;	
	}
	
	public boolean getUseBrowser() {
		return getUseBrowser(false);
	}
	
	public boolean getUseBrowser(boolean defl) {
		return prev != null ? prev.getUseBrowser(defl) : defl;
	}
	
	public int getKeySize () {
		return getKeySize(KEY_SIZE_DEFAULT);
	}
	
	public int getKeySize (int deflt) {
		return prev != null ? prev.getKeySize(deflt) : deflt;
	}
	
	public boolean getUseScript (boolean deflt) {
		return prev != null ? prev.getUseScript(deflt) : deflt;
	}
	public boolean getUseSSO(boolean deflt) {
		return prev != null ? prev.getUseSSO(deflt) : deflt;		
	}
	public boolean getUseGetForGPT (boolean deflt) {
		return prev != null ? prev.getUseGetForGPT(deflt) : deflt;
	}
	
	public boolean getOpenOfflineCheckbox(boolean deflt) {
		return prev != null ? prev.getOpenOfflineCheckbox(deflt) : deflt;		
	}
	public boolean getRememberUserKeyCheckbox(boolean deflt) {
		return prev != null ? prev.getRememberUserKeyCheckbox(deflt) : deflt;		
	}
	public boolean getRememberEnvelopeKeyCheckbox(boolean deflt) {
		return prev != null ? prev.getRememberEnvelopeKeyCheckbox(deflt) : deflt;		
	}
	public boolean getRememberMeCheckbox(boolean deflt) {
		return prev != null ? prev.getRememberMeCheckbox(deflt) : deflt;		
	}
	public boolean getEnablePSPCheckbox(boolean deflt) {
		return prev != null ? prev.getEnablePSPCheckbox(deflt) : deflt;		
	}
	public boolean getAutoOpenCheckbox(boolean deflt) {
		return prev != null ? prev.getAutoOpenCheckbox(deflt) : deflt;		
	}
	/**
	 * With a previous parser the whole lookup is delegated to it; only the chain end picks the
	 * last entry of getKeys(), which a subclass may override, so a non-null array must hold at
	 * least one element.
	 */
	public byte [] getKey () {
		if (prev != null)
			return prev.getKey ();
		byte [][] b = getKeys();
		return b == null ? null : b[b.length - 1];
	}
	
	public byte [][] getKeys () {
		return getKeys((byte [][]) null);
	}
	
	public byte [][] getKeys (byte [][] deflt) {
		return prev != null ? prev.getKeys(deflt) : deflt;
	}
	
	/**
	 * Same last-entry rule as getKey, applied to the hashed keys.
	 */
	public byte [] getSHAedKey () {
		if (prev != null)
			return prev.getSHAedKey();
		byte [][] b = getSHAedKeys();
		return b == null ? null : b[b.length - 1];
	}
	
	public byte [][] getSHAedKeys () {
		return getSHAedKeys((byte [][]) null);
	}
	
	/**
	 * At the chain end, each key from getKeys() is replaced by its PostXUtil.SHA1 hash within that
	 * same array, which is then returned; deflt is returned only when getKeys() gives null.
	 */
	public byte [][] getSHAedKeys (byte [][] deflt) {
		if (prev != null)
			return prev.getSHAedKeys(deflt);
		byte [][] b = getKeys ();
		if (b == null)
			return deflt;
		for (int i = 0; i < b.length; i++)
			b[i] = PostXUtil.SHA1 (b[i]);
		return b;
	}
	
	public byte [] getSessionKey () {
		return getSessionKey(null);
	}
	
	public byte [] getSessionKey (byte [] deflt) {
		return prev != null ? prev.getSessionKey(deflt) : deflt;
	}
	
	public String getPRNGAlgorithm() {
		return getPRNGAlgorithm(EnvelopeDefaults.PRNG_ALGORITHM);
	}
	
	/**
	 * A value stored by parsePRNG wins over both prev and deflt; the stored algorithm is null when
	 * the setting held only a size.
	 */
	public String getPRNGAlgorithm(String deflt) {
		if (havePRNG)
			return PRNGAlgorithm;
		return prev != null ? prev.getPRNGAlgorithm(deflt) : deflt;
	}
	
	public int getPRNGSize() {
		return getPRNGSize(0);
	}
	
	public int getPRNGSize(int deflt) {
		if (havePRNG)
			return PRNGSize;
		return prev != null ? prev.getPRNGSize(deflt) : deflt;
	}
	
	public String [][] getAlgorithms () {
		return getAlgorithms((String [][]) null);
	}

	public String [][] getAlgorithms (String [][] deflt) {
		return prev != null ? prev.getAlgorithms(deflt) : deflt;
	}
	
	public Address [] getRecipients (Message.RecipientType type)
		throws AddressException {
		return getRecipients(type, null);
	}
	
	public Address [] getRecipients (Message.RecipientType type, Address [] deflt)
		throws AddressException {
		return prev != null ? prev.getRecipients(type, deflt) : deflt;
	}
	
	public Address [] getAllRecipients ()
		throws AddressException {
		return getAllRecipients (null);
	}
	
	/**
	 * Concatenates TO, CC and BCC in that order; when CC and BCC are both null, the TO array
	 * itself, or deflt if TO is null too, is returned without copying. For example, 2 TO and 1 CC
	 * addresses give a new 3-element array with the CC address at index 2.
	 */
	public Address [] getAllRecipients (Address [] deflt)
		throws AddressException {
		// The no-argument getRecipients is used, so each type is looked up with a null default.
		Address [] to = getRecipients(Message.RecipientType.TO);
		Address [] cc = getRecipients(Message.RecipientType.CC);
		Address [] bcc = getRecipients(Message.RecipientType.BCC);
		if (cc == null && bcc == null)
			return to == null ? deflt : to;

		int numRecip = (to != null ? to.length : 0) +
			(cc != null ? cc.length : 0) +
			(bcc != null ? bcc.length : 0);
		Address [] addresses = new Address [numRecip];

		int pos = 0;
		if (to != null) {
			System.arraycopy (to, 0, addresses, pos, to.length);
			pos += to.length;
		}
		if (cc != null) {
			System.arraycopy (cc, 0, addresses, pos, cc.length);
			pos += cc.length;
		}
		if (bcc != null) {
			System.arraycopy (bcc, 0, addresses, pos, bcc.length);
		}
		return addresses;
	}
	
	public Address [] getFrom ()
		throws AddressException {
		return getFrom (null);
	}
	
	public Address [] getFrom (Address [] deflt)
		throws AddressException {
		return prev != null ? prev.getFrom(deflt) : deflt;
	}
	
	public String getSubject () {
		return getSubject(null);
	}
	
	public String getSubject (String deflt) {
		return prev != null ? prev.getSubject(deflt) : deflt;
	}
	
	public String getLocality () {
		return getLocality (null);
	}
	
	public String getLocality (String deflt) {
		return prev != null ? prev.getLocality(deflt) : deflt;
	}
	
	public String getEmailBodyCharset () {
		return getEmailBodyCharset (null);
	}
	
	public String getEmailBodyCharset (String deflt) {
		return prev != null ? prev.getEmailBodyCharset(deflt) : deflt;
	}
	
	public String getField (String field) {
		return getField (field, true);
	}

	public String getField (String field, boolean local) {
		return getField (field, local, null);
	}

	public String getField (String field, String deflt) {
		return getField (field, true, deflt);
	}

	/**
	 * The last value wins when a field repeats: getFields returning {"a","b"} gives "b". When
	 * there is none, prev is asked with the same local flag and deflt.
	 */
	public String getField (String field, boolean local, String deflt) {
		String [] fields = getFields(field, local);
		return fields != null ? fields[fields.length - 1] :
			(prev != null ? prev.getField(field, local, deflt) : deflt);
	}
	
	public String[] getFields (String field) {
		return getFields (field, true);
	}

	public String[] getFields (String field, boolean local) {
		return getFields (field, local, null);
	}

	public String[] getFields (String field, String [] deflt) {
		return getFields (field, true, deflt);
	}

	public String[] getFields (String field, boolean local, String [] deflt) {
		return prev != null ? prev.getFields(field, local, deflt) : deflt;
	}
	

	public Vector getTableOfContents() throws Exception{
		return getTableOfContents(null);
	}
	
	public Vector getTableOfContents(Vector deflt) throws Exception{
		return prev != null ? prev.getTableOfContents(deflt) : deflt;
	}
	
	/**
	 * This and getLineEndings have no default-taking form; the chain end answers true and CRLF
	 * respectively.
	 */
	public boolean getObfuscate() {
		return prev != null ? prev.getObfuscate() : true;
	}

	public String getLineEndings() {
		return prev != null ? prev.getLineEndings() : "\r\n";
	}
	
	public boolean getReplyEnabled() {
		return getReplyEnabled(false);
	}
	
	public boolean getReplyEnabled(boolean deflt) {
		return prev != null ? prev.getReplyEnabled(deflt) : deflt;
	}
	
	public boolean getReplyAllEnabled() {
		return getReplyAllEnabled(false);
	}
	
	public boolean getReplyAllEnabled(boolean deflt) {
		return prev != null ? prev.getReplyAllEnabled(deflt) : deflt;
	}
	
	public boolean getForwardEnabled() {
		return getForwardEnabled(false);
	}
	
	public boolean getForwardEnabled(boolean deflt) {
		return prev != null ? prev.getForwardEnabled(deflt) : deflt;
	}
	
	public boolean getEncryptCachedSessionKey() {
		return getEncryptCachedSessionKey(false);
	}
	
	public boolean getEncryptCachedSessionKey(boolean deflt) {
		return prev != null ? prev.getEncryptCachedSessionKey(deflt) : deflt;
	}
	
	public boolean getCacheSessionKey() {
		return getCacheSessionKey(false);
	}
	
	public boolean getCacheSessionKey(boolean deflt) {
		return prev != null ? prev.getCacheSessionKey(deflt) : deflt;
	}
	
	public String getUserKeyName() {
		return getUserKeyName(EnvelopeDefaults.USER_KEY_NAME);
	}

	public String getUserKeyName(String deflt) {
		return prev != null ? prev.getUserKeyName(deflt) : deflt;
	}
    
    /**
     *  Get the mobile address.
     * 
     *  @param  deflt   default value to return if none is specified
     *  @return Mobile address
     */
    public String getMobileAddress(String deflt) {
        return prev != null ? prev.getMobileAddress(deflt) : deflt;
    }
	/**
	 * Splits one address string into InternetAddress objects; returns null, not an empty array,
	 * when the string holds no address.
	 */
	protected static final Address []
	parseAddresses (String addr)
	throws AddressException {
		List a = parseAddresses (addr, null);
		return a == null ? null : (Address []) a.toArray(new InternetAddress [a.size()]);
	}
	
	/**
	 * Collects the addresses of every string into one list, so {"a@x", "b@y c@z"} yields three
	 * addresses in order; a null array, or strings holding only separators, give null.
	 */
	protected static final Address []
	parseAddresses (String [] addrs)
	throws AddressException {
		if (addrs == null)
			return null;
		List a = null;
		for (int i = 0, l = addrs.length; i < l; i++)
		{
			a = parseAddresses (addrs[i], a);
		}
		return a == null ? null : (Address []) a.toArray(new InternetAddress [a.size()]);
	}

	private static final List parseAddresses (String addrs, List a)
	throws AddressException {
		// After a token, i resumes one past the separator that ended it; if the token ran to the
		// end, i becomes l + 1 and the loop stops.
		for (int s, i = 0, l = addrs.length(); i < l; i = s + 1)
		{
			for (; i < l; i++)
			{
				char c = addrs.charAt(i);
				if (!Character.isWhitespace(c) &&
					c != ',' && c != ';')
					break;
			}
			// Only separators were left, so there is no further token.
			if (i == l)
				break;
			for (s = i; s < l; s++)
			{
				char c = addrs.charAt(s);
				if (Character.isWhitespace(c) ||
					c == ',' || c == ';')
					break;
			}
			if (a == null)
				a = new ArrayList (4);
			a.add (new InternetAddress (addrs.substring(i, s)));
		}
		return a;
	}

	/**
	 * Accepts only a two-character code made of ASCII letters, digits or the listed specials and
	 * returns it unchanged: "en" and "a." pass, while "e n" or "eng" throw
	 * IllegalArgumentException carrying the string. A null string throws NullPointerException at
	 * the length call.
	 */
	public static final String parseLocality (String str) {
		int l = str.length();
		if (l == 2)
		{
			String specials = "!#$%&'*+-/=?^_`{|}~.";
			int i;
			for (i = 0; i < l; i++)
			{
				char c = str.charAt (i);
				if ((c < 'a' || 'z' < c) && (c < 'A' || 'Z' < c) &&
					(c < '0' || '9' < c) && specials.indexOf(c) == -1)
					break;
			}
			if (i == l)
				return str;
		}
		throw new IllegalArgumentException (str);
	}

	/**
	 * Case-insensitive: "YES" gives true, while "Off" is rejected with IllegalArgumentException.
	 */
	protected static final boolean parseBoolean (String str) {
		str = str.toLowerCase ();
		if (str.equals("0") || str.equals("false") || str.equals("no"))
			return false;
		if (str.equals("1") || str.equals("true") || str.equals("yes"))
			return true;
		throw new IllegalArgumentException (str);
	}

	public static String [] splitAlgorithms (String algorithms) {
		return StringConversion.split (algorithms, ";");
	}

	public static final String combineAlgorithms (String [] lines) {
		return StringConversion.join (lines, ";");
	}

	/**
	 * Turns lines such as "op1=alg1; op2=alg2" into name/value pairs, one per ';'-separated spec
	 * across all lines, in order, with both parts trimmed. A spec that does not split into exactly
	 * two fields on '=' throws IllegalArgumentException. The name is passed to
	 * EnvelopeBuilder.getOperationIgnoreCase, whose result is discarded, so that call matters only
	 * through any exception it throws; the name is stored in its original case.
	 */
	protected static final String [][] parseAlgorithms (String [] lines) {
		Vector algs = new Vector (lines.length);
		for (int i = 0; i < lines.length; i++)
		{
			String [] specs = splitAlgorithms (lines[i].trim());
			for (int j = 0; j < specs.length; j++)
			{
				String [] fields = StringConversion.split (specs[j].trim(), "=");
				if (fields.length != 2)
					throw new IllegalArgumentException (specs[j]);
				String s = fields[0].trim();
				EnvelopeBuilder.getOperationIgnoreCase (s);
				fields[0] = s;
				fields[1] = fields[1].trim();
				algs.add (fields);
			}
		}
		return (String [][]) algs.toArray (new String [algs.size()][]);
	}

	/**
	 * Builds one "name=value" line per pair, without joining the lines with ';'.
	 */
	public static final String [] composeAlgorithms (String [][] algorithms) {
		String [] lines = new String [algorithms.length];
		for (int i = 0; i < algorithms.length; i++)
			lines[i] = algorithms[i][0] + '=' + algorithms [i][1];
		return lines;
	}
		
	/**
	 * Accepts the words compress, none and conditional in any case, or the numbers 1, 0 and -1,
	 * matching the COMP_ constants; "2" or "zip" throw IllegalArgumentException.
	 */
	protected static final int parseCompression (String comp) {
		comp = comp.toLowerCase();
		if (comp.equals("compress"))
			return COMP_COMPRESS;
		if (comp.equals("none"))
			return COMP_NONE;
		if (comp.equals("conditional"))
			return COMP_CONDITIONAL;
		try
		{
			int c = Integer.parseInt (comp);
			if (c == 1 || c == 0 || c == -1)
				return c;
		}
		catch (NumberFormatException e) {
			// handled by throwing IllegalArgumentException below
		}
		throw new IllegalArgumentException (comp);
	}
	
	/**
	 * Matching here is case-sensitive: "dos" is rejected, while "DOS" and "d" give CRLF.
	 */
	protected static final String parseLineEndings (String str) {
		if (str.equals("d") || str.equals("DOS"))
			return "\r\n";
		if (str.equals("m") || str.equals("Mac") || str.equals("Macintosh"))
			return "\r";
		if (str.equals("u") || str.equals("Unix"))
			return "\n";
		throw new IllegalArgumentException (str);
	}
	
	/**
	 * Reads "algorithm,size", "algorithm" or "size". "X,20" stores X and 20; "X" has no comma and
	 * is no number, so X is stored with size 0; "32" stores a null algorithm with size 32; ",5",
	 * "X,abc" and "X,-1" throw IllegalArgumentException. The fields and havePRNG are set only
	 * after parsing succeeds, so a rejected string leaves any earlier setting in place.
	 */
	protected final void parsePRNG (String str) {
		String algorithm = null;
		int size = 0;
		int sizeLoc = str.indexOf (',');
		if (sizeLoc == 0)
			throw new IllegalArgumentException (str);
		try {
			// With no comma, sizeLoc + 1 is 0, so the whole string is tried as a size.
			size = Integer.parseInt (str.substring (sizeLoc + 1));
			if (size < 0)
				throw new IllegalArgumentException (str);
			if (sizeLoc > 0)
				algorithm = str.substring (0, sizeLoc);
		} catch (NumberFormatException exc) {
			if (sizeLoc != -1)
				throw new IllegalArgumentException (str);
			algorithm = str;
		}
		PRNGAlgorithm = algorithm;
		PRNGSize = size;
		havePRNG = true;
	}
}

/*
 * Checks a signed BCE configuration XML against a public key that the key server supplies for the
 * account. A static block resolves the verification host once and sets up a namespace-aware parser
 * and a DOM signature factory shared by all instances. verify() parses the XML and reads the
 * account id, signer id and whether a Signature element exists, storing them in instance fields.
 * It then asks the server for the key, and processResponse reads those same fields.
 * processResponse skips checking when the server reports that verification is off; otherwise it
 * requires a signature and a matching signer, then validates the signature with an RSA key built
 * from the reply.
 */
package com.norsarix.sdk.keyserver.local;

import com.norsarix.comm.KeyServerClient;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.proxy.Proxy;
import com.norsarix.evp.parser.XMLEnvelopeParser;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.SDKPropertiesCache;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.envelope.KeystoreStatusCodes;
import com.norsarix.sdk.keyserver.VerifyBceConfigRequest;
import com.norsarix.sdk.keyserver.VerifyBceConfigResponse;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocalVerifyBceConfigRequest extends LocalEnvelopeRequest implements VerifyBceConfigRequest {

	private static final Logger   log                 = Logger.getLogger(LocalVerifyBceConfigRequest.class);
	/**
	 * A public, fixed map whose single entry sets accept_untrusted_certificates to "false", built
	 * as an anonymous HashMap subclass.
	 */
	public static final Map TRUST_VALID_CERTS      = new HashMap() {{ put("accept_untrusted_certificates",              Boolean.FALSE.toString());    }};

	/**
	 * Static and set once in the initializer, so every request in the JVM talks to the same
	 * verification host.
	 */
	private static URL verificationURL = null;
	private static DocumentBuilderFactory docBuilderFactory;
	private static XMLSignatureFactory signatureFactory;

	// Hex radix, or base 
	private static final int HEX_RADIX = 16;

	static {
		// Create the URL for verification
		String propertyValue = System.getProperty("verify.res.cisco.com");
		try {
			if ((propertyValue != null) && (propertyValue.trim().length() > 0)) {
				propertyValue = propertyValue.replace("/keyserver/verify.action","" );
				verificationURL = new URL(propertyValue);
			}
		}
		catch (MalformedURLException e) {
			// verificationURL is still null at this point, so the log names null; the default
			// below is then applied.
			log.warn(propertyValue +" is not a valid URL.  Using " + verificationURL, e);
		}
		// Reached when the property is missing, blank or not a valid URL.
		if (verificationURL == null) {
			try {
				verificationURL = new URL("https://verify.res.cisco.com");
			}
			catch (MalformedURLException e) {
				log.fatal("Default URL is not a valid URL.  This should not happen");
			}
		}
		if (log.isInfoEnabled()) log.info("Verification URL: " + verificationURL);

		// Set up XML parser and signature validator
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so getElementsByTagNameNS with XMLSignature.XMLNS can find
		// Signature elements, and so the DOM signature API can work on the tree.
		docBuilderFactory.setNamespaceAware(true);
		docBuilderFactory.setIgnoringComments(true);
		// Do not resolve external entities or DTDs from the supplied configuration
		try {
			// If the parser does not support one of these feature names, the remaining features
			// are not set; the warning is logged and parsing goes on with the parser's defaults.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			log.warn("Could not disable external entity resolution", e);
		}
		docBuilderFactory.setExpandEntityReferences(false);
		// One DOM signature factory is shared by all instances and used in verifySignature to
		// unmarshal the signature.
		signatureFactory = XMLSignatureFactory.getInstance("DOM");
	}

	/**
	 * verify() fills these fields before it calls processResponse, which reads them; start()
	 * clears them so a reused request cannot validate an earlier document.
	 */
	private String emailAddress = null;
	private String configContent = null;
	private Document doc = null;
	private boolean signatureExist = false;
	private String signerId = null;

	/**
	 * Starts the request and resets all fields to their original, blank values.
	 */
	@Override
	public void start() {
		if (log.isInfoEnabled()) log.info("start()");
		super.start();
		emailAddress = null;
		configContent = null;
		doc = null;
		signatureExist = false;
		signerId = null;
	}

	/**
	 * Sets the email address of the user requesting the verification. This method must be called before processing this request.
	 * <p>
	 * 
	 * @param emailAddress The email address of the user requesting the verification.
	 */
	public void setUserEmail(String emailAddress) throws Exception {
		this.emailAddress = emailAddress;
	}

	/**
	 * Set the BCE configuration xml to verify, in String form. This method must be called  before processing this request.
	 *<p>
	 *  
	 * @param configContent Signed configuration xml.
	 */
	public void setBceConfigXml(String configContent) throws Exception {
		this.configContent = configContent;
	}

	/**
	 * Starts the process to verify signature by submiting request to keyserver through SDK and parses the response  
	 * 
	 * @return <code>VerifyBceConfigResponse</code> object containing Signature Verification result  
	 */
	public VerifyBceConfigResponse verify() throws Exception {
		if(log.isInfoEnabled()) log.info("Trying VerifyBceConfigResponse");

		VerifyBceConfigResponse response = null;

		if(log.isDebugEnabled()){
			log.debug("email Address: " + emailAddress);
			log.debug("BCE Config content: " + configContent);
		}
		if (maxMemoryReached()) {
			throw new Exception("Insufficent memory to carry out request");
		}
		if (emailAddress == null) {
			// A missing email is reported as a response with status 105, not thrown, and no server
			// call is made.
			response = new LocalVerifyBceConfigResponse(this, (short)105, "User email address not specified", null);
			return response;
		}
		if(configContent == null) {
			response = new LocalVerifyBceConfigResponse(this, StatusCodes.BAD_ENVELOPE_CONFIG_FILE, "Envelope configuration file not specified", null);
			return response;
		}

		// Actual verification starts here
		long acctId = -1;
    	try {
    		// The DOM must be parsed first, because the account id and signature checks read it;
    		// the signer id is read separately from the raw string. Any failure in these four
    		// steps gives VERIFY_INVALID_PARAMETERS.
    		doc = parseBceConfigXML(configContent);
    		acctId = getAccountIdFromBCE(doc);
    		signerId = getSignerID(configContent);
    		signatureExist = isSignatureExist(doc);
    	} catch (Exception e){
    		response = new LocalVerifyBceConfigResponse(this, KeystoreStatusCodes.VERIFY_INVALID_PARAMETERS, e);
    		return response;
    	}
		if(log.isDebugEnabled()){
    		log.debug("acctId: " + acctId);
    		log.debug("SignerId: " + signerId);
    		log.debug("SignatureExist:" + signatureExist);
		}
		try {
			getEnvelopeConfig();
			String keyserver = verificationURL.toString();
			// The scheme is added back in front of the host and port taken from the verification
			// URL, so the call always uses https.
			String hostPort  = "https://" + SDKPropertiesCache.getHostPort(keyserver);
			Map httpParams = getHttpParameters();
			Proxy proxy = getProxy();

			if (log.isDebugEnabled()) {
				log.debug("AccountID from BCE Config: " + acctId);
				log.debug("hostPort: " + hostPort);
			}
			KeyServerClient req = new KeyServerClient(hostPort, proxy, httpParams, "/keyserver/checkbce/getPublicKey");
			req.addParameter("action", "getversion");
			req.addParameter("v", "2");
			req.addParameter("userId", URLEncoder.encode(this.emailAddress, "UTF-8"));
			req.addParameter("acctId", acctId);        
			req.addParameter("signExist", signatureExist);
	        // With no signer id in the configuration, the literal text "null" is sent as signerId.
	        if(signerId != null) {
	        	req.addParameter("signerId", URLEncoder.encode(signerId, "UTF-8"));
	        }
	        else{
	        	req.addParameter("signerId", URLEncoder.encode("null", "UTF-8"));
	        }

			if (getClientType() != null) {
				req.addParameter("ct", getClientType());
			}

			if (log.isDebugEnabled()) log.debug("Executing " + keyserver + "/keyserver/checkbce/getPublicKey");
			req.sendRequest();
			if (log.isDebugEnabled()) log.debug("Returning Map(" + req + ")");
			// Parse the response to get the response fields
			response = processResponse(req);
		} 
		catch (OutOfMemoryError e) {
			response = new LocalVerifyBceConfigResponse(this, StatusCodes.OUT_OF_MEMORY, "Insufficient memory to carry out request");
		} catch (HttpConnectionException e) {
			response = new LocalVerifyBceConfigResponse(this, e);
		} catch (KeyServerException e) {
			// Unpack the status and original cause for this response
			short errorCode = (short)(int)e.getErrorCode();
			// If the status code is < 0, there was an underlying HttpConnectionException
			// that caused the error.  So, pull out that exception and pass it to the more
			// appropriate LocalVerifyBceConfigResponse constructor.
			if (errorCode < 0) {
				Throwable root = e.getCause();
				if (root instanceof HttpConnectionException) {
					response = new LocalVerifyBceConfigResponse(this, (HttpConnectionException)root);
				}
				else { 
					response = new LocalVerifyBceConfigResponse(this, StatusCodes.FAILED, e);
				}
			}
			else {
				response = new LocalVerifyBceConfigResponse(this, StatusCodes.FAILED, e);
			}
		} 
		catch (Exception e) {
			response = new LocalVerifyBceConfigResponse(this, StatusCodes.FAILED, e);
		}
		return response;
	}

	/**
	 * Processes the key server response, verifies the configuration signature if required and returns the result.
	 * @param req The executed key server request.
	 * @return The verification response.
	 * @throws Exception
	 */
	private VerifyBceConfigResponse processResponse(KeyServerClient req) throws Exception {
		if(log.isInfoEnabled()) log.info("processResponse");

		String message = null;
		boolean isValidSignature = false;
		// A missing status gives -1, and the value is narrowed to short before it is compared.
		int statusCode = (short)req.getInt("status", -1);
		// Only these three statuses lead to key checking; any other status returns the server's
		// message with the result "false".
		if(statusCode  == 1 || statusCode  == 7 || statusCode == 6){
			// Boolean.parseBoolean treats anything but a case-insensitive "true", including a
			// missing value, as false; in that case the result is success with "true" and the
			// signature is not checked.
			if(!getVerifyEnabledFromResponse(req)){
				statusCode = 0;
				isValidSignature = true;
				return new LocalVerifyBceConfigResponse(this, (short)statusCode, message, Boolean.toString(isValidSignature));
			}
			try{
				if(!signatureExist){
					// Uses the three-argument constructor, so this response carries no
					// verification result string.
					return new LocalVerifyBceConfigResponse(this, KeystoreStatusCodes.VERIFY_INVALID_SIGNATURE, "Cannot find Signature element");
				}
				// emailAddress cannot be null here because verify() returned early for that case;
				// a configuration with no signer id skips this match.
				if((signerId != null) && (!emailAddress.equalsIgnoreCase(signerId))){
					return new LocalVerifyBceConfigResponse(this, KeystoreStatusCodes.VERIFY_INVALID_SIGNATURE, "Config SignerID check failed");
				}
				PublicKey publicKey = getPublicKeyFromResponse(req);
				isValidSignature = verifySignature(doc, publicKey);
				// A valid signature with status 1 becomes 0 and keeps a null message, while
				// statuses 6 and 7 are kept together with the server's message.
				if(isValidSignature){
					if(statusCode  == 1){
						statusCode = 0;
					}
					else{
						message = req.getString("message");
					}
				}
				else{
					message = "Invalid Signature";
					statusCode = KeystoreStatusCodes.VERIFY_INVALID_SIGNATURE;
				}
			}
			catch (SignatureParseException e){
				message = e.getMessage();
				statusCode = KeystoreStatusCodes.VERIFY_INVALID_SIGNATURE;
			}
			catch(Exception e){
				message = e.getMessage();
				statusCode = 42;
			}
		}
		else{
			message = req.getString("message");
		}
		// The result is passed as the text "true" or "false"; "false" is also sent when the status
		// was never one of 1, 6 or 7.
		return new LocalVerifyBceConfigResponse(this, (short)statusCode, message, Boolean.toString(isValidSignature));
	}

	/**
	 * The raw XML is parsed a second time by XMLEnvelopeParser; the value is changed to a string
	 * with String.valueOf, so a non-string value is still returned as text.
	 */
	private String getSignerID(String xmlConfig) throws Exception {
		Map envelopeConfig = new XMLEnvelopeParser(xmlConfig).toProperties();
		if (envelopeConfig.containsKey("ConfigSignerID")) {
			return String.valueOf(envelopeConfig.get("ConfigSignerID"));
		} else {
			return null;
		}		
	}	
	
	private long getAccountIdFromBCE(Document doc) throws Exception {
		XPath xpathParser = XPathFactory.newInstance().newXPath();
		// XPath evaluate returns the text of the first match, or "" when nothing matches, which
		// gives -1; text that is not a number throws NumberFormatException, which verify() turns
		// into VERIFY_INVALID_PARAMETERS.
		String acctIdStr = xpathParser.evaluate(XMLEnvelopeParser.XPATH_ACCTID, doc);
		if(acctIdStr != null && acctIdStr.length() != 0){
			return Long.parseLong(acctIdStr);
		}
		else{
			return -1;
		}
	}

	private PublicKey getPublicKeyFromResponse(KeyServerClient req) throws Exception {
		PublicKey publicKey = null;
		try{
			String accountPublicKeyAlgo = req.getString("publicKeyAlgo");
			String modulusHex = req.getString("modulus");
			String publicExponentHex = req.getString("publicExponent");
			// Modulus and exponent arrive as hex strings, for example "10001" parses to 65537; a
			// missing field makes BigInteger throw, and that is wrapped below.
			BigInteger modulus = new BigInteger(modulusHex, HEX_RADIX);
			BigInteger publicExponent = new BigInteger(publicExponentHex, HEX_RADIX);
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
			// The algorithm name comes from the reply, but the spec is RSAPublicKeySpec, so only a
			// factory that accepts RSA specs can build the key.
			KeyFactory keyFact = KeyFactory.getInstance(accountPublicKeyAlgo);
			publicKey = keyFact.generatePublic(keySpec);
		}
		catch(Exception e){
			throw new Exception("Cannot get Public Key from KeyServer", e);
		}
		return publicKey;
	}

	private boolean getVerifyEnabledFromResponse(KeyServerClient req) throws Exception {
		boolean signVerifyEnabled = false;
		try{
			String signVerifyEnabledParam = req.getString("enabled");
			signVerifyEnabled = Boolean.parseBoolean(signVerifyEnabledParam);
		}
		catch(Exception e){
			throw new Exception("Cannot get Verification parameters from KeyServer", e);
		}
		return signVerifyEnabled;
	}

	private Document parseBceConfigXML(String xmlConfig) throws Exception{
		Document doc = null;
		try{
			// A new DocumentBuilder is made for each call from the shared factory, and the string
			// is encoded as UTF-8 bytes before parsing.
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			byte[] bytes = xmlConfig.getBytes("UTF-8");
			ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
			doc = builder.parse(bas);
		}
		catch(Exception e){
			throw new Exception("Invalid BCE Config XML", e);
		}
		return doc;		
	}

	private boolean isSignatureExist(Document doc){
		// Matches Signature elements anywhere in the document, not only under the root, but only
		// in the XML Signature namespace.
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		return (nl.getLength() > 0) ? true : false;
	}

	private boolean verifySignature(Document doc, PublicKey publicKey) throws Exception{
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) {
			throw new SignatureNotFoundException();
		}
		// Only the first Signature element is validated, with the server's public key given
		// directly as the validating key.
		Node signatureNode = nl.item(0);
		DOMValidateContext valContext = new DOMValidateContext(publicKey, signatureNode);
		XMLSignature signature = null;
		try {
			// unmarshal the XMLSignature
			signature = signatureFactory.unmarshalXMLSignature(valContext);

			// Validate the XMLSignature.
			return signature.validate(valContext);
		} catch (Exception ex){
			// Every unmarshal or validation error becomes SignatureParseException, and the
			// original cause is not kept.
			throw new SignatureParseException();
		}
	}

	@SuppressWarnings("serial")
	private class SignatureNotFoundException extends Exception{
		public SignatureNotFoundException() {
			super("Cannot find Signature element");
		}
	}

	@SuppressWarnings("serial")
	private class SignatureParseException extends Exception{
		public SignatureParseException() {
			super("Cannot parse Signature element");
		}
	}
}

/*
 * Checks a sender address and an envelope configuration file against a remote verification service
 * and returns the outcome with the parsed configuration. The service URL is fixed once at class
 * load: a system property if it holds a valid URL, otherwise a built-in default. Callers run
 * start(), set the sender and the configuration file, then call verify(). verify() reads and
 * parses the file, posts both values as a form, and reads the reply as name=value lines. Every
 * outcome, including failures, comes back as a LocalVerifyConfigurationResponse rather than an
 * exception.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.comm.http.HttpConnection;
import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.comm.http.HttpConnectionFactory;
import com.norsarix.evp.parser.XMLEnvelopeParser;
import com.norsarix.sdk.common.VerifyConfiguration;
import com.norsarix.sdk.common.VerifyConfigurationResponse;
import com.norsarix.sdk.envelope.EnvelopeStatusCodes;
import com.norsarix.util.FileUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalVerifyConfiguration extends LocalEnvelopeRequest implements VerifyConfiguration {
	private static final Logger log = Logger.getLogger(LocalVerifyConfiguration.class);

	/**
	 * Stays null until setFrom() is called; verify() then answers BAD_FROM.
	 */
	private String from = null;

	/**
	 * The double-brace form builds an anonymous HashMap subclass holding one entry that sets
	 * accept_untrusted_certificates to "false".
	 */
	public static final Map TRUST_VALID_CERTS = new HashMap() {{
		put("accept_untrusted_certificates", Boolean.FALSE.toString());
	}};
	
	private static URL verificationURL = null;
	static {
		String url = System.getProperty("verify.res.cisco.com");
		try {
			// An absent or blank property leaves the URL null so that the default below is used; a
			// malformed one is logged and also falls back.
			if ( url != null && url.trim().length() > 0 ) {
				verificationURL = new URL(url);
			}
		} catch (MalformedURLException e) {
			log.warn( url + " is not a valid URL.  Using " + verificationURL, e );
		}
		
		if ( verificationURL == null ) {
			try {
				verificationURL = new URL("https://verify.service.example/keyserver/verify.action");
			} catch (MalformedURLException e) {
				log.fatal( "Default URL is not a valid URL.  This should not happen" );
			}
		}
		
		log.info("Verification URL: "+verificationURL);
	}

	public void start() {
		super.start();
		from = null;
	}

	/**
	 * Stores the address as given, null included, with no format check.
	 */
	public void setFrom(String email) throws Exception {
		from = email;
	}

	public VerifyConfigurationResponse verify() {
		// The sender is checked before the configuration file, so when both are missing the status
		// is BAD_FROM.
		if (from == null) {
			return new LocalVerifyConfigurationResponse( this, EnvelopeStatusCodes.BAD_FROM, "Sender email address not specified", null);
		}

		String config = getEnvelopeConfigFile();
		if ( config == null ) {
			return new LocalVerifyConfigurationResponse( this, EnvelopeStatusCodes.BAD_ENVELOPE_CONFIG_FILE, "Envelope configuration file not specified", null);
		}

		InputStream response = null;
		short status;
		String message;
		Map envelopeConfig = null;
		try {
			// The file is read and parsed before any network call; a parse failure reaches the
			// generic catch below with the configuration map still null.
			String configContent = FileUtils.readTextFile(config);
			envelopeConfig = new XMLEnvelopeParser(configContent).toProperties();

			Map httpParams = getHttpParameters();
			// Forces certificate checking on for this call, whatever the shared HTTP parameters
			// hold.
			httpParams.put("accept_untrusted_certificates", Boolean.FALSE.toString());

			HttpConnection httpConnection = HttpConnectionFactory.getInstance();
			httpConnection.setup(verificationURL, getProxy(), true, httpParams );

			httpConnection.addParameter("senderEmail", from);
			httpConnection.addParameter("bceConfig", configContent);
			httpConnection.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");

			response = httpConnection.execute();
			if ( response == null) {
				return new LocalVerifyConfigurationResponse(this, EnvelopeStatusCodes.HTTP_FAILURE_RESPONSE, "No response from verification server", envelopeConfig);
			}

			// Each response line is "name=value"; an HTML line is taken as the message
			BufferedReader in = new BufferedReader(new InputStreamReader(response));
			String name;
			int index;
			String value;
			Map result = new HashMap();
			// Splits on the first '=', so "a=b=c" gives name "a" and value "b=c". A line starting
			// "<HTML>" becomes the message, any other line is stored with a null value, and a
			// repeated name keeps its last value.
			while ((name = in.readLine()) != null) {
				if ((index = name.indexOf('=')) != -1) {
					value = name.substring(index+1);
					name = name.substring(0, index);
				} else {
					if (name.startsWith("<HTML>")) {
						value = name;
						name = "message";
					} else {
						value = null;
					}
				}
				result.put(name, value);
			}

			try {
				// A reply without a status line passes null to parseShort, which throws
				// NumberFormatException, so the result is UNKNOWN with "Invalid status code null".
				status = Short.parseShort((String) result.get("status"));
				// The service reports success as 1, and it is mapped to 0, the success status of
				// LocalResponse; other values pass through unchanged.
				if (status == 1) {
					status = 0;
				}
				message = (String) result.get("message");
			} catch( NumberFormatException e) {
				return new LocalVerifyConfigurationResponse(this, EnvelopeStatusCodes.UNKNOWN, "Invalid status code " + result.get("status"), envelopeConfig);
			}

			
			return new LocalVerifyConfigurationResponse(this, status, message, envelopeConfig);
		} catch (HttpConnectionException e) {
			// Transport failures go through LocalResponse's mapping of HTTP error codes to
			// statuses.
			return new LocalVerifyConfigurationResponse(this, e, envelopeConfig );
		} catch (FileNotFoundException e) {
			// Reached when reading the configuration file throws FileNotFoundException, reported
			// as a bad configuration file with its path.
			return new LocalVerifyConfigurationResponse(this, EnvelopeStatusCodes.BAD_ENVELOPE_CONFIG_FILE, config + " not found.", envelopeConfig );
		}catch (Exception e) {
			StringWriter writer = new java.io.StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			return new LocalVerifyConfigurationResponse(this, EnvelopeStatusCodes.UNKNOWN, writer.toString(), envelopeConfig);
		} finally {
			// The reply stream is closed on every return path, and a failure to close is ignored.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

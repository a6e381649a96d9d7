package com.norsarix.sec;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class ConfigurableX509TrustManager implements X509TrustManager {

	private static final Logger log = Logger.getLogger(ConfigurableX509TrustManager.class);

	public static final short ACCEPT_UNTRUSTED_CERT = (short)0x000f;
	public static final short ACCEPT_MISMATCH_CN = (short)0x0002;

	private X509TrustManager delegate;
	private short certTrustFlags;
	
	//	need to track which certs we've already warned about, to prevent
	//	from spamming the log with warnings
	private static Set acceptedUntrustedCerts =
		Collections.synchronizedSet( new HashSet() );

	
	public ConfigurableX509TrustManager(X509TrustManager delegate, short certTrustFlags){
		this.delegate = delegate;
		this.certTrustFlags = certTrustFlags;
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			delegate.checkServerTrusted(chain, authType);
		} 
		catch (CertificateException ce) {
		    //See if we're allowing untrusted certs	
			if ((certTrustFlags & ACCEPT_UNTRUSTED_CERT ) == ACCEPT_UNTRUSTED_CERT ) {
				 			
				String subjectDN = chain[0].getSubjectDN().toString();

				//	have I already warned about this cert? If so, just log at debug
				if (acceptedUntrustedCerts.contains( subjectDN) ) {
					log.debug("Accepting untrusted cert: "+subjectDN, ce);

				} else {
					//	We're going to accept the untrusted cert! That's pretty weak,
					//	so log at warning and keep track of which certs we've already
					//	warned about
					acceptedUntrustedCerts.add( subjectDN );
					log.warn("Accepting untrusted cert: "+subjectDN);
					log.debug( ce );
				}
			} else {
				//	not allowing untrusted certs, so rethrow
				throw ce;
			} 
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

}

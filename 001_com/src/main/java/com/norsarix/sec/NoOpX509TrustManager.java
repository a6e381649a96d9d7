/*
 * Delegates X.509 client and server certificate checks to the platform's default trust manager,
 * found on first use and cached in a volatile field. A failed lookup reaches callers of the check
 * methods as CertificateException, while getAcceptedIssuers returns an empty array instead.
 */
package com.norsarix.sec;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NoOpX509TrustManager implements X509TrustManager
{
	private volatile X509TrustManager platformTrustManager;

	private X509TrustManager platformTrustManager() throws CertificateException
	{
		// Reads the field once into a local so the null check and the return see the same value.
		X509TrustManager tm = platformTrustManager;
		if (tm != null)
			return tm;
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager candidate : tmf.getTrustManagers())
			{
				if (candidate instanceof X509TrustManager)
				{
					platformTrustManager = (X509TrustManager) candidate;
					return platformTrustManager;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
	{
		platformTrustManager().checkClientTrusted(x509Certificates, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
	{
		platformTrustManager().checkServerTrusted(x509Certificates, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		try
		{
			return platformTrustManager().getAcceptedIssuers();
		}
		catch (CertificateException e)
		{
			// A lookup failure yields no accepted issuers rather than an exception, since this
			// method cannot throw CertificateException.
			return new X509Certificate[0];
		}
	}
}

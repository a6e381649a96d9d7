/*
 * Builds SSL client sockets for the commons-httpclient socket factory interface. Each createSocket
 * gets a plain socket from the parent class, or uses the given one after tunnelSetup. It wraps
 * that socket with an SSLSocketFactory chosen by the trust flags and passes the result through
 * verifyHostname. verifyHostname applies the enabled protocols and forces the handshake by reading
 * the session. It then accepts the socket if a DNS or IP subject alternative name matches the
 * host, if trust flag bit 2 is set, or if the subject CN matches; otherwise it closes the socket
 * and throws.
 */
package com.norsarix.comm.http;

import com.norsarix.comm.proxy.Proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * SSL socket factory that layers SSL over a (possibly proxied) socket,
 * applies the configured protocols and verifies the server hostname
 * against the certificate's subject alternative names and subject CN.
 */
public class ConfigurableSSLProtocolSocketFactory extends NoOpProtocolSocketFactory 
	implements SecureProtocolSocketFactory {

    private static Logger log = Logger.getLogger(ConfigurableSSLProtocolSocketFactory.class);
    
    /**
     * Values of the Integer type tag that begins each entry returned by
     * getSubjectAlternativeNames.
     */
    private static final int ALTNAME_DNS = 2;   //RFC2459 X509 ext. subject alternative name (DNS)
    private static final int ALTNAME_IP      = 7;   //RFC2459 X509 ext. subject alternative name (IP)

	/**
	 * Bit mask passed to HttpConnectionJava.getSSLSocketFactory for every socket; bit 2 also lets
	 * verifyHostname skip the subject CN check.
	 */
	private short  certTrustFlags   = 0;
    /**
     * Null leaves the SSL socket's default protocol set untouched.
     */
    private String[] enabledProtocols = null;

	public ConfigurableSSLProtocolSocketFactory() {
        super(null);
	}
	
	public ConfigurableSSLProtocolSocketFactory(Proxy proxy, short certFlags) {
		super(proxy);
		certTrustFlags = certFlags;
	}

	private SSLSocketFactory getSSLSocketFactory() {
		return HttpConnectionJava.getSSLSocketFactory(certTrustFlags);
	}

    public String[] getEnabledProtocols() {
        return this.enabledProtocols;
    }

    public void setEnabledProtocols(String[] enabledProtocols) {
        this.enabledProtocols = enabledProtocols;
    }

    private Socket verifyHostname(String host, Socket socket) throws IOException 
    {
        if(socket instanceof SSLSocket) 
        {
          // Protocols must be set before getSession, because reading the session runs the
          // handshake; any IOException raised in this block closes the socket before it is
          // rethrown.
          try {
            // check server hostname
            if (this.enabledProtocols != null) {
                ((SSLSocket)socket).setEnabledProtocols(this.enabledProtocols);
            }
            
            SSLSession session;

            // getSession starts the handshake if none has run; after a failed handshake the
            // session has no verified peer, and getPeerCertificates throws
            // SSLPeerUnverifiedException.
            session = ((SSLSocket)socket).getSession();		
            Certificate[] certs = session.getPeerCertificates();
            if(certs == null || certs.length == 0){
                throw new SSLPeerUnverifiedException("No server certificates found!");
            }
            // The first certificate in the peer chain is the server's own certificate.
            X509Certificate cert = (X509Certificate)certs[0];

            //get subject's dn
            String name = cert.getSubjectDN().getName();

            //now check subjectAlternativeName (hostname,IP)

            Collection altNamesCollecton = null;

            try {
                altNamesCollecton  = cert.getSubjectAlternativeNames();
                log.debug("getSubjectAlternativeNames: " + altNamesCollecton);
            }
            catch(CertificateParsingException e1) {
                throw new UnknownHostException("Unable to parse SubjectAlternativeNames: " + e1.getMessage());
            }

            // Null means the certificate has no subject alternative name extension, so only the
            // trust flag and CN checks remain.
            if (altNamesCollecton != null) {

                Iterator itAltNames   = altNamesCollecton.iterator();
                while(itAltNames.hasNext()){           
                    List extensionEntry = (List)itAltNames.next();
                    // Each entry is a list of the Integer type tag followed by the name; the first
                    // matching DNS or IP entry accepts the socket, and entries of other types are
                    // skipped.
                    if(extensionEntry != null && extensionEntry.size() >= 2){
                        Integer altnameType = (Integer)extensionEntry.get(0);
                        String altname  = extensionEntry.get(1).toString();              
                        if(altnameType.intValue()== ConfigurableSSLProtocolSocketFactory.ALTNAME_DNS){
                            log.debug("Find Alternative DNS name: " + altname);
                            if (matchName(host, altname, true)) {
                                log.debug("Hostname " + host + " matched to Alternative DNS name: " + altname);
                                return socket;
                            }	              
                        }
                        // IP address entry: compare with the host when it is an address literal
                        if(altnameType.intValue()== ConfigurableSSLProtocolSocketFactory.ALTNAME_IP){
                            log.debug("Find Alternative IP: " + altname);
                            String hostIP = null;
                            // Only address literals are resolved: digits and dots, or anything
                            // containing a colon. A DNS host name therefore never causes a lookup
                            // here, and hostIP stays null. For a literal, getHostAddress gives its
                            // textual form, which must equal the IP entry exactly because
                            // wildcards are off.
                            if (host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
                                hostIP = InetAddress.getByName(host).getHostAddress();
                            }
                            log.debug("Host IP: " + hostIP);
                            if (hostIP != null && matchName(hostIP, altname, false)) {
                                log.debug("Hostname IP" + hostIP + " matched to Alternative IP: " + altname);
                                return socket;
                            }	
                        }
                    }
                }
            }

			// trust flag 2 allows the cert common name to differ from the host name
			if ((this.certTrustFlags & 2) == 2) {
				// Reached only when no alternative name matched; the socket is then accepted
				// without looking at the subject DN.
				return socket;
			}
			
            //no subjectAlternativeName matched, so let's try to verify subjectDN
            try {
                LdapName ldapName = new LdapName(name);

                List rdns = ldapName.getRdns();

                Iterator iter = rdns.iterator();
                while(iter.hasNext()){
                    Rdn rdn = (Rdn)iter.next();
                    // getRdns lists RDNs starting from the rightmost in the DN string, so with
                    // several CN values the one written last decides: a match returns and a
                    // mismatch throws at once.
                    if(rdn.getType().equalsIgnoreCase("CN")){
                        String cn = rdn.getValue().toString();
                        if(matchName(host, cn, true)){
                            return socket;
                        } 
                        else {
                            throw new UnknownHostException("\"" + host + "\" doesn't match Subject DN or not in SubjectAlternativeNames");                                                
                        }
                    }
                }
                throw new UnknownHostException("Unable to find CN in subject DN \"" + name + "\"");
            }
            catch(InvalidNameException e) {
                throw new UnknownHostException("Unable to parse Subject DN \"" + name + "\"");
            }
          } catch (IOException e) {
            // Every rejection above is an IOException (UnknownHostException or
            // SSLPeerUnverifiedException), so the caller never gets back an open socket that
            // failed the check.
            HttpConnectionBase.closeQuietly(socket);
            throw e;
          }
        }

        // Non-SSL sockets are returned unchanged, with no protocol setting and no name check.
        return socket;
    }    

    /**
     * A template starting with "*." matches when wildcards are allowed and the template is longer
     * than three characters. It then accepts any name ending with the text after the star,
     * ignoring case: "*.example.com" accepts "a.example.com" and "a.b.example.com" but not
     * "example.com". Any other template must equal the name, ignoring case.
     */
    private static boolean matchName(String name, String template, boolean wildcardAllowed) {
        if(template.startsWith("*.")) {
            if (wildcardAllowed && template.length() > 3) {
                return name.toLowerCase().endsWith(template.substring(1).toLowerCase());
            }
            return false;
        }
        return name.equalsIgnoreCase(template);
    }


    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) 
        throws IOException, UnknownHostException 
        {
            // tunnelSetup runs on the given plain socket before the SSL layer is created over it;
            // autoClose is passed through unchanged.
            tunnelSetup(socket, host, port);

            return verifyHostname(host, 
                    this.getSSLSocketFactory().createSocket(socket, host, port, autoClose));
        }

    public Socket createSocket(String remoteHost, int remotePort,
            InetAddress locAddr, int locPort,
            HttpConnectionParams params
            ) throws IOException, UnknownHostException, ConnectTimeoutException
            {

        // The parent returns the plain connected socket; wrapping it with autoClose true means
        // closing the SSL socket also closes this one.
        Socket socket = super.createSocket(remoteHost, remotePort, locAddr, locPort, params);
        return verifyHostname(remoteHost,
                this.getSSLSocketFactory().createSocket(socket, 
                		remoteHost, remotePort, true));
            }



    public Socket createSocket(String remoteHost, int remotePort,
            InetAddress localHost, int localPort) throws IOException, 
            UnknownHostException			{
                Socket socket = super.createSocket(remoteHost, remotePort, localHost, localPort);
                return verifyHostname(remoteHost,
                        this.getSSLSocketFactory().createSocket(socket, 
                        		remoteHost, remotePort, true));
            }

    public Socket createSocket(String remoteHost, int remotePort) 
    throws IOException, UnknownHostException{
        Socket socket = super.createSocket(remoteHost, remotePort);
        return verifyHostname(remoteHost,
                this.getSSLSocketFactory().createSocket(socket, 
                		remoteHost, remotePort, true));
    }
}

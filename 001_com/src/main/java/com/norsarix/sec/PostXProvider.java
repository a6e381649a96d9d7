package com.norsarix.sec;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link Provider} specific to PostX that allows plugging in of the PostX X509CertPathValidator.
 * Register on start up in your main method using...
 * 
 * <pre>
 *           Security.addProvider(new PostXProvider());
 * </pre>
 * 
 * And then you can use the algorithm "PostX" to validate a certificate path.
 * 
 */
public class PostXProvider extends Provider {

	private static final long serialVersionUID = -6053219542723640738L;

	/**
	 * @see java.security.cert.CertPathValidator#getInstance(String)
	 */
	public static final String ALGORITHM_NAME = "PostX";

	private static final String INFO = "PostX (PKIX CertPathValidator)";

	/**
	 * Constructor for a PostX provider.
	 */
	public PostXProvider() {
		super(ALGORITHM_NAME, 1.0, INFO);

		final Map map = new HashMap();
		map.put("CertPathValidator." + ALGORITHM_NAME,
			"com.norsarix.sec.cert.PostXCertPathValidator");
		map.put("CertPathValidator." + ALGORITHM_NAME + " ValidationAlgorithm",
			"RFC3280");
		map.put("CertPathValidator." + ALGORITHM_NAME + " ImplementedIn",
			"Software");
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
					putAll(map);
					return null;
				}
		});
	}
}

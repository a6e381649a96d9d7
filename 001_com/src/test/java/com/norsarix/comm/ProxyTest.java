/*
 * Builds a registered envelope with the SDK while key server traffic goes through a local proxy,
 * then opens it through the same proxy and compares the text. Proxy programs start once per class
 * as child processes on free loopback ports; ports records only those that answered a connection,
 * and a case whose proxy has no entry there is skipped through Assume. The expected status is 0
 * for success and 402 where the proxy refuses. The processes are stopped after the class in the
 * reverse order of starting.
 */
package com.norsarix.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norsarix.sdk.KeyServerTestSupport;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * A registered envelope build and open through each proxy type that the envelope
 * configuration names (keyserver.proxy, proxy.NAME.type/host/port/user/password), each a real
 * Debian proxy on 127.0.0.1: tinyproxy (web CONNECT, Basic auth), danted (SOCKS4), OpenSSH's
 * dynamic forwarding (SOCKS4a) and microsocks (SOCKS5, user/password). A refusing proxy (407, bad SOCKS5 password)
 * gives the SDK's connection status 402. A proxy whose program is not installed is skipped.
 */
@RunWith(Parameterized.class)
public class ProxyTest extends KeyServerTestSupport {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Newest first, because start adds each process at index 0.
	 */
	static final List<Process> running = new ArrayList<Process>();
	/**
	 * Proxy name to port, filled only once a proxy accepted a connection.
	 */
	static final Map<String, Integer> ports = new HashMap<String, Integer>();

	@Parameters(name = "{0} {1} {2}/{3} {5}")
	public static Object[][] cases() {
		// Each row: proxy type, key into ports, user, password, expected status and scheme; the
		// authenticating web proxy without credentials and the SOCKS5 proxy with a wrong password
		// both expect 402.
		return new Object[][] { { "web", "tinyproxy", null, null, 0, "http" }, { "web", "tinyproxy-auth", "u", "pw", 0, "http" },
				{ "web", "tinyproxy-auth", "u", "pw", 0, "https" }, { "web", "tinyproxy-auth", null, null, 402, "http" },
				{ "socks4", "danted", null, null, 0, "http" }, { "socks4a", "ssh", null, null, 0, "http" },
				{ "socks5", "microsocks", null, null, 0, "http" }, { "socks5", "microsocks-auth", "u", "pw", 0, "http" },
				{ "socks5", "microsocks-auth", "u", "bad", 402, "http" } };
	}

	@Parameter(0)
	public String type;
	@Parameter(1)
	public String proxy;
	@Parameter(2)
	public String user;
	@Parameter(3)
	public String password;
	@Parameter(4)
	public int status;
	@Parameter(5)
	public String scheme;

	@BeforeClass
	public static void startProxies() throws Exception {
		// The https case needs the HTTPS listener; startHttps returns at once if another class
		// already started it.
		HttpConnectionTest.startHttps();
		// Each %d becomes the chosen port via String.format in start.
		String tp = "Listen 127.0.0.1\nPort %d\nAllow 127.0.0.1\n";
		start("tinyproxy", tp, "/usr/bin/tinyproxy", "-d", "-c", "{conf}");
		start("tinyproxy-auth", tp + "BasicAuth u pw\n", "/usr/bin/tinyproxy", "-d", "-c", "{conf}");
		start("danted", "logoutput: stderr\ninternal: 127.0.0.1 port = %d\nexternal: 127.0.0.1\nclientmethod: none\n"
				+ "socksmethod: none\nclient pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n",
				"/usr/sbin/danted", "-f", "{conf}");
		start("microsocks", "", "/usr/bin/microsocks", "-i", "127.0.0.1", "-p", "%d");
		start("microsocks-auth", "", "/usr/bin/microsocks", "-i", "127.0.0.1", "-p", "%d", "-u", "u", "-P", "pw");
		// SOCKS4a: "ssh -D" to an sshd of its own, logging in with a key made here
		String dir = tmp.getRoot().getPath();
		// If the directory cannot be made, isDirectory is false and the SOCKS4a case is skipped.
		new File("/run/sshd").mkdirs(); // sshd's privilege separation directory (root only)
		if (new File("/usr/sbin/sshd").exists() && new File("/usr/bin/ssh").exists() && new File("/run/sshd").isDirectory()) {
			// Host and client keys with an empty passphrase, so neither side prompts.
			for (String key : new String[] { "/host", "/client" })
				assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir + key).start().waitFor());
			start("sshd", "", "/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-h", dir + "/host", "-o", "ListenAddress=127.0.0.1:%d",
					"-o", "AuthorizedKeysFile=" + dir + "/client.pub", "-o", "StrictModes=no", "-o", "PidFile=none");
			// The ssh forwarder is started only if sshd answered on its port.
			if (ports.containsKey("sshd"))
				start("ssh", "", "/usr/bin/ssh", "-F", "/dev/null", "-i", dir + "/client", "-o", "StrictHostKeyChecking=no", "-o",
						"UserKnownHostsFile=/dev/null", "-o", "BatchMode=yes", "-o", "ExitOnForwardFailure=yes", "-N", "-D",
						"127.0.0.1:%d", "-p", ports.get("sshd").toString(), System.getProperty("user.name") + "@127.0.0.1");
		}
	}

	/** Starts a proxy in the foreground on a free port ("%d" in its configuration and arguments), if it is installed. */
	static void start(String name, String conf, String... cmd) throws Exception {
		// A program that is not installed leaves no port entry, so its cases are skipped.
		if (!new File(cmd[0]).exists())
			return;
		// Binding to port 0 and closing again yields a free port number for the proxy to take.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		File c = new File(tmp.getRoot(), name + ".conf");
		Writer w = new FileWriter(c);
		w.write(String.format(conf, port));
		w.close();
		for (int i = 0; i < cmd.length; i++)
			cmd[i] = String.format(cmd[i].replace("{conf}", c.getPath()), port);
		File log = new File(tmp.getRoot(), name + ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		running.add(0, p);
		// Up to 100 tries 100 ms apart; the sleep runs only after a failed try. If every try fails
		// without the process ending, no port is recorded and the cases are skipped.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try {
				new Socket("127.0.0.1", port).close();
				ports.put(name, port);
				return;
			} catch (Exception e) {
				if (!p.isAlive())
					fail(name + " ended: " + new String(Files.readAllBytes(log.toPath())));
			}
	}

	@AfterClass
	public static void stopProxies() throws Exception {
		for (Process p : running) {
			// Waiting for each process ensures it has ended before the class rule deletes the
			// folder it uses.
			p.destroy();
			p.waitFor();
		}
	}

	/** A registered envelope built (message key sent) and opened (key fetched), both through the proxy. */
	@Test
	public void buildAndOpen() throws Exception {
		Integer port = ports.get(proxy);
		Assume.assumeNotNull(port);
		// For http the base config is used; for https only external.secure.url points at the HTTPS
		// listener; then the proxy settings follow, with credentials only when a user is given.
		String conf = (scheme.equals("http") ? config : "external.secure.url=" + HttpConnectionTest.https + "\n") + "keyserver.proxy=p\nproxy.p.type="
				+ type + "\nproxy.p.host=127.0.0.1\nproxy.p.port=" + port
				+ (user == null ? "" : "\nproxy.p.user=" + user + "\nproxy.p.password=" + password) + "\n";
		// tokenConfig starts with config, so substring appends just its remaining lines after the
		// proxy settings.
		Envelope env = build(conf + tokenConfig.substring(config.length()), null, "alice@example.com", "bob@example.com", "Hi.\r\n");
		// The envelope's error message serves as the assertion message when the status differs.
		assertEquals(env.getErrorMessage(), status, env.getStatus());
		if (status != 0)
			return;
		LocalEnvelopeDecrypter d = new LocalEnvelopeDecrypter();
		d.start();
		// The decrypter gets the proxy config without the token lines, so fetching the key also
		// goes through the proxy.
		d.setEnvelopeConfigContent(conf);
		d.setEnvelope(env.getEnvelope());
		d.setRecipient("bob@example.com");
		d.setPassword("bob-pw");
		assertEquals("Hi.\r\n", text(d.decrypt()));
	}
}

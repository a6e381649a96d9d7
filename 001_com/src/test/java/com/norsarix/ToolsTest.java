/*
 * Runs each command-line tool's main in a separate JVM that has this test's class path and works
 * inside a per-test temporary folder, then checks the exit code and the combined output. run
 * builds and starts the java command, write puts input files into the temporary root, and read
 * loads output files as UTF-8. Every run result begins with the exit code and a space, so "0 "
 * marks success and "1 " failure. The last few tests call library classes directly in this JVM
 * instead. InitRecordingTemplate and the factory test share a static field and the factory's
 * global default properties, which that test cleans up in finally.
 */
package com.norsarix;

import static org.junit.Assert.*;

import com.norsarix.evp.EnvelopeProfileCache;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.templateengine.TemplateEngineFactory;
import com.norsarix.templateengine.postxtemplate.PostXTemplate;
import com.norsarix.templateengine.util.TemplateMessageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each command-line tool of the README (AESTest in AESAndCRC32Test): its main run as a user runs it, in a temporary working directory. */
public class ToolsTest {

	/**
	 * Resolved once against this JVM's working directory, so the path is absolute before child
	 * JVMs start inside tmp, where "../config" would point somewhere else.
	 */
	static final String CONFIG = new File("../config").getAbsolutePath();

	/**
	 * A fresh folder for each test method; it is the working directory of every child JVM and
	 * holds that test's input and output files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs java [jvm options] class args in tmp; gives the exit code, a space and stdout+stderr. */
	String run(String... args) throws Exception {
		// Class path entries are made absolute because the child runs with tmp as its working
		// directory, where a relative entry would not resolve.
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(new File(e).getAbsolutePath()).append(File.pathSeparator);
		// Uses the java binary under the running JVM's java.home. The args come after -cp, so they
		// may begin with JVM options such as -D before the class name.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString()));
		cmd.addAll(Arrays.asList(args));
		// Output goes to a file rather than a pipe, so the child cannot stall on a full pipe
		// buffer while waitFor blocks; stderr is merged into the same file.
		File log = tmp.newFile();
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		// The file is read only after waitFor returns, so it holds everything the child wrote,
		// e.g. "0 All tests successful\n".
		return p.waitFor() + " " + read(log);
	}

	/**
	 * The name may contain subdirectories such as "lib/Features" or
	 * "env$1/envelope/envelope.html"; mkdirs creates them first.
	 */
	File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void hashMapUtilsEncodesWithLengthPrefixes() throws Exception {
		// Only the start is compared, because the text after "[L" is Java's default array string,
		// whose identity hash differs from run to run.
		assertTrue(run("com.norsarix.util.HashMapUtils").startsWith(
			"0 h1 = 2|||1|3||||5|fruit2|6|banana5|apple7|veggies1|6|carrot7|letters3|1|a1|b1|c\nh2 = {||=|||, fruit=[L"));
	}

	@Test
	public void selfTestsOfMimeUtilsAndEmailAddressUtilsPass() throws Exception {
		assertEquals("0 All tests successful\n", run("com.norsarix.util.MimeUtils"));
		// The middle of this tool's output is not fixed, so only the exit code and the final "0
		// errors" line are checked.
		String r = run("com.norsarix.util.EmailAddressUtils");
		assertTrue(r, r.startsWith("0 ") && r.endsWith("\n0 errors\n"));
	}

	@Test
	public void javaScriptPassesItsRegressionAndRoundTripsAFile() throws Exception {
		// The Java literal puts the four chars \x41 into the file; the expected output turns
		// -1.5E2 into -150, 1e+2 into 100 and 'x\x41' into 'xA'.
		write("in.js", "{'a': -1.5E2, 'b': [1, 'x\\x41', {'a': 1e+2, 'z': 2}]}");
		// Elided elements read as null and trailing commas vanish, so [1,,2,] prints as
		// [1,null,2].
		write("el.js", "[[1,,2,], [,3], {'a':1,}]");
		// The parse error is printed per file and the tool still exits 0; position 3 is the index
		// of the second 1 in "[1 1]".
		write("bad.js", "[1 1]");
		assertEquals("0 in.js ->\n{'a':-150,'b':[1,'xA',{'a':100,'z':2}]}\n"
			+ "el.js ->\n[[1,null,2],[null,3],{'a':1}]\n"
			+ "bad.js ->\n<<Exception java.text.ParseException: ',' or ']' expected at 3>>\n",
			run("com.norsarix.util.JavaScript", "in.js", "el.js", "bad.js"));
	}

	@Test
	public void shaUtilPrintsBase64SHA1() throws Exception {
		// The expected text is the Base64 form of the SHA-1 digest of the argument.
		assertEquals("0 qvTGHdzF6KLavt4PO0gs2a6pQ00=\n", run("com.norsarix.util.SHAUtil", "hello"));
	}

	@Test
	public void tableImageRunLengthEncodesAnImage() throws Exception {
		// Columns 0 and 1 are opaque red and columns 2 and 3 opaque blue in every row.
		BufferedImage i = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++)
				i.setRGB(x, y, x < 2 ? 0xffff0000 : 0xff0000ff);
		// ARGB 0 makes the bottom-right pixel fully transparent black, which becomes palette entry
		// 2 and is named by 'transparent':2 below.
		i.setRGB(3, 2, 0);
		ImageIO.write(i, "png", new File(tmp.getRoot(), "t.png"));
		// Headless mode lets the image code run without a display.
		String r = run("-Djava.awt.headless=true", "com.norsarix.util.TableImage", "img", "t.png", "");
		assertTrue(r, r.startsWith("0 var img =\n{'flags':1,'height':3,'width':4,'data':\n'2x3:0 2x2:1 - - 1 2 -',"));
		assertTrue(r, r.contains("'ff0000','0000ff','000000'],\n'transparent':2"));
	}

	@Test
	public void uuidMakesMessageIdsThatDecodeToTheirTime() throws Exception {
		// t0 is taken before the first run and the upper bound after the second, so the decoded
		// time must fall between them.
		long t0 = System.currentTimeMillis();
		// With this property set the id is expected to end in @localhost, as the regex requires.
		String skip = "-Dcom.norsarix.skip_resolving_localhost=true", r = run(skip, "com.norsarix.util.UUID", "-1");
		assertTrue(r, r.matches("0 \\|1__[0-9a-f]{40}@localhost\n"));
		// substring(2) drops the exit code and space and trim drops the newline, so the bare id is
		// passed back; group 1 captures the milliseconds printed in parentheses.
		Matcher m = Pattern.compile("Locality: __\n    Time: .* \\((\\d+)\\)\n").matcher(run(skip, "com.norsarix.util.UUID", r.substring(2).trim()));
		assertTrue(m.find());
		assertTrue(Long.parseLong(m.group(1)) >= t0 && Long.parseLong(m.group(1)) <= System.currentTimeMillis());
	}

	@Test
	public void fileUtilsDeflatesAndInflatesFooMp3() throws Exception {
		// Seed 1 makes the 100000 random bytes the same on every run; the tool reads foo.mp3 and
		// writes bar.zip and bar.mp3 in its working directory without printing anything.
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		Files.write(new File(tmp.getRoot(), "foo.mp3").toPath(), data);
		assertEquals("0 ", run("com.norsarix.util.FileUtils"));
		assertTrue(new File(tmp.getRoot(), "bar.zip").length() > 0);
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "bar.mp3").toPath()));
	}

	@Test
	public void domWriterSortsAttributesAndEncryptsPasswords() throws Exception {
		// The internal subset declares the entity RestartServer as 255; the attributes are
		// unordered, one item sets password="1" and another has text with surrounding spaces.
		write("in.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE config [ <!ELEMENT config (item*)> <!ELEMENT item (#PCDATA)>\n"
			+ "<!ATTLIST item name CDATA #REQUIRED value CDATA #IMPLIED password CDATA #IMPLIED restartHint CDATA #IMPLIED pxeid CDATA #IMPLIED>\n"
			+ "<!ENTITY RestartServer \"255\"> ]>\n<config><item pxeid=\"7\" value=\"a&lt;b\" name=\"x\" restartHint=\"255\"/>"
			+ "<item name=\"s\" password=\"1\" value=\"secret\"/><item name=\"t\">  some text  </item></config>");
		// Points the home property at tmp so anything the writer keeps under its home lands in the
		// test folder.
		assertEquals("0 ", run("-Dpostx.home=" + tmp.getRoot(), "com.norsarix.config.dom.DomWriter", "in.xml", "out.xml"));
		String out = read(new File(tmp.getRoot(), "out.xml"));
		// Expected: attributes sorted by name, pxeid gone, 255 written back as the entity
		// reference, &lt; kept, and the password item's value starting with {RC4}; the ciphertext
		// after that prefix is not compared.
		assertTrue(out, out.contains("<config>\n  <item name=\"x\" restartHint=\"&RestartServer;\" value=\"a&lt;b\"/>\n"
			+ "  <item name=\"s\" password=\"1\" value=\"{RC4}"));
		// The surrounding spaces of the text content are trimmed.
		assertTrue(out, out.contains("<item name=\"t\">some text</item>\n</config>"));
	}

	@Test
	public void cryptoManagerRoundTripsWithTheDefaultKeyOfPxkeystore() throws Exception {
		// Both runs share one home, so decryption finds the conf/pxkeystore that encryption
		// created.
		String home = "-Dpostx.home=" + tmp.getRoot(), cm = "com.norsarix.sec.CryptoManager";
		String e = run(home, cm, "-e", "secret pw");
		assertTrue(e, e.matches("(?s).*Encrypted String   \\{RC4\\}\\S+\n.*"));
		assertTrue(new File(tmp.getRoot(), "conf/pxkeystore").isFile());
		// Extracts the encrypted token including its {RC4} prefix for the decrypt run.
		e = e.replaceAll("(?s).*Encrypted String   (\\S+)\n.*", "$1");
		String d = run(home, cm, "-d", e);
		assertTrue(d, d.startsWith("0 ") && d.contains("Decrypted String   secret pw\n"));
	}

	@Test
	public void fastTemplateListsAndRendersATemplate() throws Exception {
		// name is never defined, so it renders empty ("Hello !"); missing is false, so the else
		// branch prints "no"; ${+literal} comes out as ${literal}.
		write("t.tpl", "Hello ${name}!\n${__set greeting Hi there}${greeting|html}\n${__for i from 1 to 3}[${i}]${__endfor}\n"
			+ "${__if missing}yes${__else}no${__endif}\n${+literal}");
		String r = run("com.norsarix.templateengine.postxtemplate.FastTemplate", "-l", "INFO", "t.tpl");
		// Besides the rendered text, the INFO log lists the parsed template, including one line
		// for the for loop.
		assertTrue(r, r.startsWith("0 ") && r.contains("6-3,1:for 11 i from 1 to 3 by 1\n"));
		assertTrue(r, r.contains(" - Hello !\nHi there\n[1][2]\nno\n${literal}\n"));
	}

	@Test
	public void envelopeTextLocalDumpsTheConfigTexts() throws Exception {
		String r = run("com.norsarix.evp.EnvelopeTextLocal", "--config.dir", CONFIG);
		assertTrue(r, r.startsWith("0 ") && r.contains("'id':'7.1.3 (Root; 8730; ") && r.contains("'text':{'envelope':"));
	}

	@Test
	public void envelopeProfileCacheRendersTheNamedProfile() throws Exception {
		// -d gives the root, -l the client lib directory, then the envelopes file and the profile
		// name; -v prints the profile's properties as "name: value" lines and the rendered HTML.
		String r = run("com.norsarix.evp.EnvelopeProfileCache", "-v", "-d", CONFIG, "-l", CONFIG + "/client/lib",
			CONFIG + "/envelopes.xml", "Registered");
		assertTrue(r, r.startsWith("0 ") && r.contains("Registered.name: Registered\n") && r.contains("<html>"));
	}

	@Test
	public void envelopeOpenerPrintsTheFieldsOfAnSDKEnvelope() throws Exception {
		// The config path is set only when no source exists yet, so a source already set in this
		// JVM is kept.
		if (EnvelopeProfileCache.getSource() == null)
			LocalConfig.setConfigPath("../config");
		// Built here with an offline password, so the child JVM can open the envelope with "pw"
		// alone.
		LocalEnvelopeBuilder b = new LocalEnvelopeBuilder();
		b.start();
		b.addOfflineEnvelopePassword("pw");
		b.setMimeMessage("From: a@example.com\r\nTo: b@example.com\r\nSubject: S\r\n\r\nHello\r\n".getBytes("UTF-8"));
		Envelope env = b.build();
		FileOutputStream f = new FileOutputStream(new File(tmp.getRoot(), "env.html"));
		f.write(env.getEnvelope());
		f.close();
		String r = run("com.norsarix.evp.opener.EnvelopeOpener", "env.html", "pw");
		// The message id must match and the first toc entry must hold the body with its CRLF.
		assertTrue(r, r.startsWith("0 ") && r.contains("\nmsgID : " + env.getMessageID() + "\n") && r.contains("\ntoc[0].data : Hello\r\n"));
	}

	@Test
	public void multiFileEnvelopePartResolvesFeatures() throws Exception {
		// .Default names base.js plus the extra feature, which maps to extra.js; the .Version file
		// is not among the listed files.
		write("lib/Features", ".Default: base.js extra\nextra: extra.js\n.Version: version.txt\n");
		write("lib/base.js", "var base=1;\n");
		write("lib/extra.js", "var extra=2;\n");
		write("lib/version.txt", "1.0\n");
		// Without -c the default features resolve to file paths; with -c and a feature name the
		// file's contents are printed.
		assertEquals("0 lib/base.js\nlib/extra.js\n", run("com.norsarix.evp.MultiFileEnvelopePart", "lib"));
		assertEquals("0 var extra=2;\n", run("com.norsarix.evp.MultiFileEnvelopePart", "-c", "lib", "extra"));
	}

	@Test
	public void versionsPrintsVersionAndBuild() throws Exception {
		assertEquals("0 5.3.4\n8730\n", run("com.norsarix.sdk.Versions", "-p", "-b"));
		// a locale whose grouping separator is the dot
		assertEquals("0 5.3.4\n8730\n", run("-Duser.language=de", "-Duser.country=DE", "com.norsarix.sdk.Versions", "-p", "-b"));
	}

	@Test
	public void domWriterKeepsTheExternalDtdAndFailsOnAMissingInput() throws Exception {
		// An external DTD in the working directory, combined with an internal subset that adds an
		// entity.
		write("config.dtd", "<!ELEMENT config (item*)> <!ELEMENT item (#PCDATA)> <!ATTLIST item name CDATA #REQUIRED>");
		write("in.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE config SYSTEM \"config.dtd\" [ <!ENTITY who \"Bob\"> ]>\n"
			+ "<config><item name=\"x\">&who;</item></config>");
		String home = "-Dpostx.home=" + tmp.getRoot(), dw = "com.norsarix.config.dom.DomWriter";
		assertEquals("0 ", run(home, dw, "in.xml", "out.xml"));
		String out = read(new File(tmp.getRoot(), "out.xml"));
		assertTrue(out, out.contains("<!DOCTYPE config SYSTEM \"config.dtd\" [\n"));
		// A missing input file makes the tool exit with code 1.
		assertTrue(run(home, dw, "missing.xml", "out.xml").startsWith("1 "));
	}

	@Test
	public void envelopeProfileCacheKeepsGraphicTextAndADollarSignInTheRoot() throws Exception {
		// The '$' in the root directory name must come through unchanged when ${envelope_root} is
		// expanded in the source path.
		File root = new File(tmp.getRoot(), "env$1");
		write("env$1/envelope/envelope.html", "<html>${+gpt_payload}</html>");
		write("e.xml", "<envelopes><envelope name=\"P\"><source>${envelope_root}/envelope/envelope.html</source>"
			+ "<graphic name=\"logo\"><source>logo.png</source><alt>Tom &amp; Jerry</alt></graphic></envelope></envelopes>");
		String r = run("com.norsarix.evp.EnvelopeProfileCache", "-v", "-d", root.getPath(), "-l", CONFIG + "/client/lib", "e.xml", "P");
		assertTrue(r, r.startsWith("0 ") && r.contains("P.source: " + root.getPath() + "/envelope/envelope.html\n"));
		// The &amp; of the XML alt text reads back as a plain &.
		assertTrue(r, r.contains("P.graphic.logo.source: logo.png\n") && r.contains("P.graphic.logo.alt: Tom & Jerry\n"));
	}

	@Test
	public void templateMessageHelperFindsOtherCaseNamesAndEscapesListsWithNulls() throws Exception {
		// The helper is given MSG.HTML while the file is msg.html, so the lookup must find a name
		// in another case.
		write("msg.html", "${__for n in enc-html-names}[${n}]${__endfor}");
		Map m = new HashMap();
		// The null element yields no output, and "a<b" is HTML-escaped inside the loop.
		m.put("enc-html-names", new ArrayList(Arrays.asList(null, "a<b")));
		assertEquals("[a&lt;b]", new TemplateMessageHelper(new File(tmp.getRoot(), "MSG.HTML").getPath(), "text/html")
			.getPersonalizedMessage(m, Locale.US));
	}

	/** A PostXTemplate that keeps the properties it was initialised with. */
	public static class InitRecordingTemplate extends PostXTemplate {
		/**
		 * Static so the test can inspect what init received after the factory creates the instance
		 * itself.
		 */
		static Properties initProps;

		public void init(Properties properties) {
			initProps = properties;
		}
	}

	@Test
	public void templateEngineFactoryHandsItsDefaultPropertiesToAnEngineCreatedWithoutAny() {
		TemplateEngineFactory f = TemplateEngineFactory.instance();
		f.registerTemplateEngine("recording", InitRecordingTemplate.class.getName());
		// Sets a property on the global defaults, so the finally block removes it again to keep
		// other tests unaffected.
		TemplateEngineFactory.setDefaultEngineProperty("tools.test", "on");
		try {
			assertNotNull(f.createTemplateEngineByName("recording"));
			assertEquals("on", InitRecordingTemplate.initProps.getProperty("tools.test"));
		} finally {
			TemplateEngineFactory.getDefaultEngineProperties().remove("tools.test");
		}
	}
}

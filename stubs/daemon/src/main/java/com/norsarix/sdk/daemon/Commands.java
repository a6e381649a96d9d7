/*
 * Stand-in for the SDK daemon that the Remote SDK (002_sdk) talks to, a server this project does
 * not have: its table of the 15 SDK commands. Each command is done by its Local twin; parameters
 * and reply fields are those the Remote classes write and read (their parameter codes).
 */
package com.norsarix.sdk.daemon;

import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalEnvelopeRequest;
import com.norsarix.sdk.common.local.LocalGetLocalizedText;
import com.norsarix.sdk.common.local.LocalLoginSessionRequest;
import com.norsarix.sdk.common.local.LocalRequest;
import com.norsarix.sdk.common.local.LocalVerifyConfiguration;
import com.norsarix.sdk.envelope.EnvelopeException;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.envelope.TOC;
import com.norsarix.sdk.envelope.local.LocalEnvelopeBuilder;
import com.norsarix.sdk.envelope.local.LocalEnvelopeDecrypter;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.ParameterCodes;
import com.norsarix.sdk.keyserver.LoginResponse;
import com.norsarix.sdk.keyserver.local.LocalEnrollParamsRequest;
import com.norsarix.sdk.keyserver.local.LocalEnrollUserRequest;
import com.norsarix.sdk.keyserver.local.LocalGetKeyserverVersion;
import com.norsarix.sdk.keyserver.local.LocalLogin;
import com.norsarix.sdk.keyserver.local.LocalLoginSession;
import com.norsarix.sdk.keyserver.local.LocalSignBceConfigRequest;
import com.norsarix.sdk.keyserver.local.LocalUserAuthInfoRequest;
import com.norsarix.sdk.keyserver.local.LocalUserSessionStatusRequest;
import com.norsarix.sdk.keyserver.local.LocalVerifyBceConfigRequest;
import com.norsarix.sdk.message.MessageException;
import com.norsarix.sdk.message.RecipientInformation;
import com.norsarix.sdk.message.local.LocalGetMessageInformation;
import com.norsarix.sdk.message.local.LocalMessageAction;
import com.norsarix.sdk.message.local.LocalRecipientInformation;
import com.norsarix.sdk.message.local.LocalSetMessageInformation;
import com.norsarix.sdk.token.TokenException;
import com.norsarix.sdk.token.local.LocalActivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * The SDK commands by command code: for each the Local twin, its setters by parameter code (each
 * decoding the wire type), its terminal method and the reply fields the Remote response reads.
 */
final class Commands
{
	private static final Logger log = Logger.getLogger(Commands.class);

	/** A Local setter taking the decoded value of one parameter. */
	interface Put<R, V> { void set(R r, V v) throws Exception; }
	/** A Local terminal method. */
	interface Run<R, P> { P run(R r) throws Exception; }
	/** Writes the fields of a reply or of a nested record. */
	interface Reply<P> { void write(Out o, P p) throws IOException; }
	/** A Local getter; a failing one leaves its field out. */
	interface Get<V> { V get() throws Exception; }

	private static final Map<Short, Cmd<?, ?>> ALL = new HashMap<Short, Cmd<?, ?>>();

	/** Localized envelope record, as RemoteLocalizedEnvelope reads it */
	private static final Reply<LocalizedEnvelope> LOCALIZED = (o, e) -> {
		o.s("lc", e::getLocale); o.sa("rc", e::getRecipients); o.b("en", e::getEnvelope); o.s("ct", e::getContentType);
		o.s("th", e::getMessageBodyHTML); o.s("tb", e::getMessageBodyText); o.sa("nv", e::getNotificationVariables);
	};
	/** TOC record, as RemoteTOC reads it */
	private static final Reply<TOC> ENTRY = (o, t) -> {
		o.i("ty", t::getType); o.i("fl", t::getFlags); o.s("fn", t::getFileName); o.s("on", t::getOrigFileName);
		o.b("da", t::getData); o.s("fc", t::getEncoding);
	};
	/** Recipient record, as RemoteRecipientInformation reads it */
	private static final Reply<RecipientInformation> RECIPIENT = (o, r) -> o.m("da", r::getProperties);

	static {
		cmd(CommandCodes.LOGIN, LocalLogin::new, LocalLogin::authenticate, (o, p) -> o.m("sl", p::getData))
			.s("to", LocalLogin::setUser).s("ky", LocalLogin::setPassword);
		cmd(CommandCodes.GET_KEYSERVER_VERSION, LocalGetKeyserverVersion::new, LocalGetKeyserverVersion::getKeyserverVersion,
			(o, p) -> o.m("kd", p::getMap));
		cmd(CommandCodes.GET_LOCALIZED_TEXT, LocalGetLocalizedText::new, LocalGetLocalizedText::getText, (o, p) -> {
			o.m("sl", p::getSupportedLocales); o.m("tb", p::getMessageBodyText); o.m("th", p::getMessageBodyHTML);
		});
		cmd(CommandCodes.VERIFY_CONFIGURATION, LocalVerifyConfiguration::new, LocalVerifyConfiguration::verify,
			(o, p) -> o.m("ec", p::getConfigProperties)).s("fm", LocalVerifyConfiguration::setFrom);
		cmd(CommandCodes.GET_ENROLL_PARAMS, LocalEnrollParamsRequest::new, LocalEnrollParamsRequest::getEnrollParams, (o, p) -> {
			o.m("al", p::getAvailableLocales); o.m("sq", p::getSecurityQuestions); o.i("su", p::isSamlUser);
			o.i("ou", p::isOneClickUser); o.i("qn", p::getSecurityQuestionsNumber); o.i("qe", p::isSecurityQuestionsEditable);
		}).s("ea", LocalEnrollParamsRequest::setEmailAddress).s("ul", LocalEnrollParamsRequest::setUserLocale);
		cmd(CommandCodes.ENROLL_USER, LocalEnrollUserRequest::new, LocalEnrollUserRequest::enrollUser,
			(o, p) -> o.m("ve", p::getValidationErrors))
			.s("ea", LocalEnrollUserRequest::setEmailAddress).s("fn", LocalEnrollUserRequest::setFirstName)
			.s("ln", LocalEnrollUserRequest::setLastName).s("pw", LocalEnrollUserRequest::setPassword)
			.s("es", LocalEnrollUserRequest::setActivationSenderEmail).s("pc", LocalEnrollUserRequest::setEnrollUUID)
			.i("or", LocalEnrollUserRequest::setOneClickRegistration).i("zo", LocalEnrollUserRequest::setTzOffsetMinutes)
			.i("el", LocalEnrollUserRequest::setEnrollmentStage).i("pe", LocalEnrollUserRequest::setPersonalPassphraseEnabled)
			.s("zn", LocalEnrollUserRequest::setTzName).s("tf", LocalEnrollUserRequest::setTimeFormat)
			.s("ul", LocalEnrollUserRequest::setSelectedLocale).s("pp", LocalEnrollUserRequest::setPersonalPassphrase)
			.m("qa", LocalEnrollUserRequest::setSecurityQuestions).m("sa", LocalEnrollUserRequest::setSecurityAnswers);
		cmd(CommandCodes.SIGN_BCE_CONFIG, LocalSignBceConfigRequest::new, LocalSignBceConfigRequest::sign,
			(o, p) -> o.s("cx", p::getBceConfigXmlSigned))
			.s("fm", LocalSignBceConfigRequest::setUserEmail).s("cx", LocalSignBceConfigRequest::setBceConfigXml);
		cmd(CommandCodes.VERIFY_BCE_CONFIG, LocalVerifyBceConfigRequest::new, LocalVerifyBceConfigRequest::verify, (o, p) -> { })
			.s("fm", LocalVerifyBceConfigRequest::setUserEmail).s("cx", LocalVerifyBceConfigRequest::setBceConfigXml);
		cmd(CommandCodes.GET_USER_AUTH_INFO, LocalUserAuthInfoRequest::new, LocalUserAuthInfoRequest::getUserAuthInfo, (o, p) -> {
			o.i("su", p::isSamlUser); o.s("cs", p::getSdkAssertionConsumerURL); o.s("cu", p::getAssertionConsumerURL);
			o.s("pu", p::getIdentityProviderURL); o.s("pi", p::getIdentityProviderIdentifier); o.s("sv", p::getSamlVersion);
			o.s("en", p::getEmailAttributeName); o.s("lu", p::getIdentityProviderLogoutURL); o.s("ed", p::getSsoEnableDate);
			o.s("ou", p::getSsoURL); o.s("hs", p::getIdHtmlSamlResponse);
		}).s("ea", LocalUserAuthInfoRequest::setEmailAddress).s("cs", LocalUserAuthInfoRequest::setSdkAssertionConsumerURL);
		cmd(CommandCodes.GET_USER_SESSION_STATUS, LocalUserSessionStatusRequest::new, LocalUserSessionStatusRequest::getUserSessionStatus,
			(o, p) -> o.s("vr", p::getVerificationResult))
			.s("ea", LocalUserSessionStatusRequest::setEmailAddress).s("sr", LocalUserSessionStatusRequest::setSamlResponse);
		cmd(CommandCodes.ACTIVATE_KEY, LocalActivateKey::new, LocalActivateKey::activate, (o, p) -> { o.s("tk", p::getToken); o.s("ha", p::getHash); })
			.s("ak", LocalActivateKey::setActivationKey).s("ea", LocalActivateKey::addAccountAdminEmail)
			.s("ep", LocalActivateKey::setEnvelopePropertyFile);
		action(cmd(CommandCodes.GET_MESSAGE_INFO, LocalGetMessageInformation::new, LocalGetMessageInformation::getMessageInformation, (o, p) -> {
			o.s("id", p::getMessageId); o.i("mx", p::getRecipientCount); o.i("si", p::getStartAt); o.a("ri", p::getRecipients, RECIPIENT);
		})).i("si", LocalGetMessageInformation::setStartAt).i("mx", LocalGetMessageInformation::setMaxResults)
			.s("sf", LocalGetMessageInformation::setSortField).z("as", LocalGetMessageInformation::setSortAscending);
		action(cmd(CommandCodes.SET_MESSAGE_INFO, LocalSetMessageInformation::new, LocalSetMessageInformation::setMessageInformation, (o, p) -> { }))
			.s("to", LocalSetMessageInformation::addRecipient)
			.m("ri", (r, v) -> r.addRecipientInformation(new LocalRecipientInformation(v)))
			.z("ls", LocalSetMessageInformation::setLockStatus).s("sm", LocalSetMessageInformation::setStatusMessage)
			.j("ed", LocalSetMessageInformation::setExpiryDate);
		cmd(CommandCodes.BUILD_ENVELOPE, LocalEnvelopeBuilder::new, LocalEnvelopeBuilder::build, (o, p) -> {
			o.s("an", p::getAttachmentName); o.s("ct", p::getContentType); o.s("id", p::getMessageID); o.s("lc", p::getLocale);
			o.s("tb", p::getMessageBodyText); o.s("th", p::getMessageBodyHTML); o.b("en", p::getEnvelope);
			o.a("le", p::getEnvelopes, LOCALIZED); o.sa("nv", p::getNotificationVariables);
		}).s("rc", LocalEnvelopeBuilder::addSMTPRecipient).i("fl", LocalEnvelopeBuilder::setFlags)
			.s("to", LocalEnvelopeBuilder::addTo).s("fm", LocalEnvelopeBuilder::setFrom).s("cc", LocalEnvelopeBuilder::addCC)
			.s("bc", LocalEnvelopeBuilder::addBCC).s("ep", LocalEnvelopeBuilder::setEnvelopePropertyFile)
			.s("ky", LocalEnvelopeBuilder::addOfflineEnvelopePassword).b("sk", LocalEnvelopeBuilder::addOfflineEnvelopeSHAedPassword)
			.b("mm", LocalEnvelopeBuilder::setMimeMessage).z("le", LocalEnvelopeBuilder::setLocalizeEnvelopes);
		cmd(CommandCodes.DECRYPT_ENVELOPE, LocalEnvelopeDecrypter::new, LocalEnvelopeDecrypter::decrypt, (o, p) -> {
			o.m("ec", p::getEnvelopeConfig); o.m("kt", p::getKeyServerResponse); o.a("da", p::getData, ENTRY);
			o.s("fm", p::getFrom); o.s("id", p::getMessageID); o.s("ku", p::getKeyServerURL); o.s("uu", p::getEnrollUUID);
			o.s("sj", p::getSubject); o.sa("tr", p::getToRecipients); o.sa("tc", p::getCCRecipients);
			o.i("ms", p::getMessageSensitivity);
		}).b("en", LocalEnvelopeDecrypter::setEnvelope).s("cs", LocalEnvelopeDecrypter::setEnvelopeCharset)
			.s("to", LocalEnvelopeDecrypter::setRecipient).s("ky", LocalEnvelopeDecrypter::setPassword)
			.s("sk", LocalEnvelopeDecrypter::setSessionKey).z("po", LocalEnvelopeDecrypter::setParseOnly);
	}

	/** The parameters MessageAction's subclasses share */
	private static <R extends LocalMessageAction, P extends Response> Cmd<R, P> action(Cmd<R, P> c)
	{
		return c.b("en", LocalMessageAction::setEnvelope).s("id", LocalMessageAction::setMessageID)
			.s("cs", LocalMessageAction::setEnvelopeCharset).s("fm", LocalMessageAction::setUsername)
			.s("ky", LocalMessageAction::setPassword).b("sk", LocalMessageAction::setSHAedPassword);
	}

	private static <R extends LocalRequest, P extends Response> Cmd<R, P> cmd(short code, Callable<R> make, Run<R, P> run, Reply<P> reply)
	{
		Cmd<R, P> c = new Cmd<R, P>(make, run, reply);
		ALL.put(code, c);
		return c;
	}

	private Commands()
	{
	}

	/**
	 * Serves one SDK command and writes its status and reply fields.
	 * @param params The request's parameters in wire order.
	 * @return The Local response, or null if it failed or the command is unknown.
	 */
	static Response serve(short code, List<Map.Entry<Short, byte[]>> params, Out o) throws IOException
	{
		Cmd<?, ?> c = ALL.get(code);
		if (c == null)
		{
			o.status(StatusCodes.UNIMPLEMENTED, "Unimplemented command " + CommandCodes.toString(code));
			return null;
		}
		return c.serve(params, o);
	}

	/** @return The two-letter parameter code as a short */
	static short code(String c)
	{
		return (short)(c.charAt(0) << 8 | c.charAt(1));
	}

	/** @return The UTF-8 string; no bytes give "", as CommandInputStream.readString reads them */
	static String str(byte[] v)
	{
		return new String(v, StandardCharsets.UTF_8);
	}

	private static ByteBuffer fixed(byte[] v, int n) throws IOException
	{
		if (v.length != n)
			throw new IOException("Expected " + n + " data bytes, got " + v.length);
		return ByteBuffer.wrap(v);
	}

	/** @return The status for a failure: the SDK exception's own, else FAILED */
	static short status(Throwable t)
	{
		if (t instanceof EnvelopeException)
			return ((EnvelopeException)t).getStatusCode();
		if (t instanceof MessageException)
			return ((MessageException)t).getErrorCode();
		if (t instanceof TokenException)
			return ((TokenException)t).getStatusCode();
		if (t instanceof OutOfMemoryError)
			return StatusCodes.OUT_OF_MEMORY;
		return LocalRequest.maxMemoryReached() ? StatusCodes.MAX_MEMORY_REACHED : StatusCodes.FAILED;
	}

	/** One SDK command */
	static final class Cmd<R extends LocalRequest, P extends Response>
	{
		private final Callable<R> make;
		private final Run<R, P> run;
		private final Reply<P> reply;
		private final Map<Short, Put<R, byte[]>> setters = new HashMap<Short, Put<R, byte[]>>();

		Cmd(Callable<R> make, Run<R, P> run, Reply<P> reply)
		{
			this.make = make;
			this.run = run;
			this.reply = reply;
			b("cd", LocalRequest::setClientData).s("tc", LocalRequest::setClientType);
			s("ep", (r, v) -> ((LocalEnvelopeRequest)r).setEnvelopeConfigFile(v));
			s("et", (r, v) -> ((LocalEnvelopeRequest)r).setEnvelopeConfigContent(v));
			m("ec", (r, v) -> ((LocalEnvelopeRequest)r).addEnvelopeConfig(v));
			// an empty map stands for no session (RemoteLoginSessionRequest.setLoginSession(null))
			m("sl", (r, v) -> { if (!v.isEmpty()) ((LocalLoginSessionRequest)r).setLoginSession(new LocalLoginSession(v)); });
		}

		Cmd<R, P> s(String c, Put<R, String> f) { setters.put(code(c), (r, v) -> f.set(r, str(v))); return this; }
		/** No bytes: the setter is not called */
		Cmd<R, P> b(String c, Put<R, byte[]> f) { setters.put(code(c), (r, v) -> { if (v.length > 0) f.set(r, v); }); return this; }
		Cmd<R, P> i(String c, Put<R, Integer> f) { setters.put(code(c), (r, v) -> f.set(r, fixed(v, 4).getInt())); return this; }
		Cmd<R, P> j(String c, Put<R, Long> f) { setters.put(code(c), (r, v) -> f.set(r, fixed(v, 8).getLong())); return this; }
		Cmd<R, P> z(String c, Put<R, Boolean> f) { setters.put(code(c), (r, v) -> f.set(r, fixed(v, 1).get() != 0)); return this; }
		Cmd<R, P> m(String c, Put<R, Map> f)
		{
			setters.put(code(c), (r, v) -> f.set(r, new CommandInputStream(new ByteArrayInputStream(v)).readMap(v.length)));
			return this;
		}

		/**
		 * Creates and starts the Local twin, applies the parameters in wire order (unknown ones
		 * are ignored), runs it and writes the reply; the first failure is answered instead.
		 */
		P serve(List<Map.Entry<Short, byte[]>> params, Out o) throws IOException
		{
			P p;
			try
			{
				R r = make.call();
				r.start();
				for (Map.Entry<Short, byte[]> e : params)
				{
					Put<R, byte[]> f = setters.get(e.getKey());
					if (f != null)
						f.set(r, e.getValue());
				}
				p = run.run(r);
			}
			catch (Throwable t)
			{
				log.info("Request failed", t);
				o.status(status(t), t.getMessage() != null ? t.getMessage() : t.toString());
				return null;
			}
			o.status(p.getStatus(), p.getErrorMessage());
			if (p instanceof LoginResponse)
			{
				LoginResponse l = (LoginResponse)p;
				o.s("lk", l::getLink); o.j("se", l::getSuspensionExpiry);
				o.i("we", () -> l.getCredentialsExpiredWarning() ? 1 : 0); o.i("wd", l::getCredentialsExpiredDays);
			}
			reply.write(o, p);
			return p;
		}
	}

	/**
	 * Writes parameters at the width the client reads them, leaving out a field whose getter
	 * fails or gives null.
	 */
	static final class Out
	{
		private final CommandOutputStream out;

		Out(CommandOutputStream out)
		{
			this.out = out;
		}

		private static <V> V get(Get<V> g)
		{
			try
			{
				return g.get();
			}
			catch (Exception e)
			{
				log.debug("Field left out", e);
				return null;
			}
		}

		void status(short status, String message) throws IOException
		{
			out.writeParameter(ParameterCodes.STATUS, status);
			if (message != null)
				out.writeParameter(ParameterCodes.ERROR_MESSAGE, message);
		}

		void s(String c, Get<String> g) throws IOException { String v = get(g); if (v != null) out.writeParameter(code(c), v); }
		void b(String c, Get<byte[]> g) throws IOException { byte[] v = get(g); if (v != null) out.writeParameter(code(c), v); }
		void i(String c, Get<Integer> g) throws IOException { Integer v = get(g); if (v != null) out.writeParameter(code(c), v.intValue()); }
		void j(String c, Get<Long> g) throws IOException { Long v = get(g); if (v != null) out.writeParameter(code(c), v.longValue()); }
		void d(String c, Get<Double> g) throws IOException { Double v = get(g); if (v != null) out.writeParameter(code(c), v.doubleValue()); }

		void sa(String c, Get<String[]> g) throws IOException
		{
			String[] v = get(g);
			if (v != null)
				out.writeParameter(code(c), java.util.Arrays.stream(v).filter(x -> x != null).toArray(String[]::new));
		}

		/** A map without null keys or values, which the writer cannot take */
		void m(String c, Get<Map> g) throws IOException
		{
			Map v = get(g);
			if (v == null)
				return;
			Map<String, String> clean = new LinkedHashMap<String, String>();
			for (Iterator i = v.entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry e = (Map.Entry)i.next();
				if (e.getKey() != null && e.getValue() != null)
					clean.put(e.getKey().toString(), e.getValue().toString());
			}
			out.writeParameter(code(c), clean);
		}

		/** An array of records, each written by rec without header, END or CRC */
		@SuppressWarnings("unchecked")
		<T> void a(String c, Get<T[]> g, Reply<T> rec) throws IOException
		{
			T[] v = get(g);
			if (v != null)
				out.writeParameter(code(c), v, x -> {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					rec.write(new Out(new CommandOutputStream(bytes)), (T)x);
					return bytes.toByteArray();
				});
		}
	}
}

/*
 * Writes requests and replies with CommandOutputStream, or captures them from the Remote SDK
 * classes, then reads them back with CommandInputStream or the remote reply parsers. A message
 * runs from a start with its command code, through parameters of code, length and value, to an END
 * code and a closing end. The tests check that order and that a reply is parsed while the reply
 * object is constructed. They also check that single-byte corruptions raise CommandException.
 */
package com.norsarix.sdk.common.remote;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.norsarix.sdk.envelope.remote.RemoteEnvelope;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.io.command.MessageInformationParameterCodes;
import com.norsarix.sdk.io.command.ParameterCodes;
import com.norsarix.sdk.keyserver.remote.RemoteLogin;
import com.norsarix.sdk.message.remote.RemoteRecipientInformation;

/**
 * Requests and replies through CommandOutputStream and CommandInputStream as the Remote SDK
 * and a daemon exchange them.
 */
public class CommandProtocolTest
{
	@Test
	public void loginRequestReadsBackFieldByField() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// With no input stream, authenticate returns null; the test needs only the request it
		// leaves in wire.
		RemoteLogin login = new RemoteLogin(wire, null);
		login.start();
		login.setUser("u@x");
		login.setPassword("pw");
		login.setClientType("api");
		assertNull(login.authenticate());

		CommandInputStream in = new CommandInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(CommandCodes.LOGIN, in.readStart());
		String[] expected = { "u@x", "pw", "api" };
		short[] codes = { 29807, 27513, 0x7463 };
		// Fields come back in the order they were set, each as a parameter code, a data length,
		// then that many bytes of string.
		for (int i = 0; i < expected.length; i++) {
			assertEquals(codes[i], in.readParameterCode());
			assertEquals(expected[i], in.readString(in.readDataLength()));
		}
		assertEquals(ParameterCodes.END, in.readParameterCode());
		in.readEnd();
	}

	@Test
	public void buildEnvelopeReplyIsParsed() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CommandOutputStream out = new CommandOutputStream(wire);
		out.writeStart(CommandCodes.BUILD_ENVELOPE);
		out.writeParameter((short) 0x7374, (short) 0);
		out.writeParameter((short) 0x656d, "fine");
		out.writeParameter((short) 0x6364, new byte[] { 1, 2 });
		out.writeParameter((short) 28278, new String[] { "a", "b" });
		out.writeEnd();

		// The constructor reads the whole reply, so status, message, client data and notification
		// variables are ready as soon as it returns.
		RemoteEnvelope envelope = new RemoteEnvelope(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(0, envelope.getStatus());
		assertEquals("fine", envelope.getErrorMessage());
		assertArrayEquals(new byte[] { 1, 2 }, envelope.getClientData());
		assertArrayEquals(new String[] { "a", "b" }, envelope.getNotificationVariables());
	}

	@Test
	public void protocolErrorsAreRejected() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		CommandOutputStream out = new CommandOutputStream(wire);
		out.writeStart(CommandCodes.BUILD_ENVELOPE);
		out.writeParameter((short) 0x7374, (short) 0);
		out.writeEnd();
		byte[] good = wire.toByteArray();

		// Each case changes one byte of a valid reply. The test takes byte 9 as covered by the
		// CRC, byte 1 as the version, byte 3 as the command code and byte 4 as the first parameter
		// code.
		byte[] flipped = good.clone();
		flipped[9] ^= 1;
		assertRejected(flipped, "CRC mismatch");

		byte[] newer = good.clone();
		newer[1] = CommandCodes.PROTOCOL_VERSION + 1;
		assertRejected(newer, "Version mismatch");

		byte[] otherCommand = good.clone();
		otherCommand[3]++;
		assertRejected(otherCommand, "Invalid command code");

		byte[] unknownParameter = good.clone();
		unknownParameter[4] = 'z';
		assertRejected(unknownParameter, "Unknown parameter");
	}

	private static void assertRejected(byte[] reply, String message) throws Exception
	{
		try {
			new RemoteEnvelope(new ByteArrayInputStream(reply));
			fail(message);
		} catch (CommandException e) {
			// A prefix match, since the message may carry details after the reason.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void recipientRecordReadsItsMapByItsOwnLength() throws Exception
	{
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		CommandOutputStream out = new CommandOutputStream(record);
		Map map = new LinkedHashMap();
		map.put("email", "bob@example.com");
		// Another parameter follows the map, so the handler must stop at the map's own length
		// instead of reading to the end of the record.
		out.writeParameter(MessageInformationParameterCodes.RECIPIENT_DATA, map);
		out.writeParameter((short) 0x7374, (short) 0);
		RemoteRecipientInformation r = (RemoteRecipientInformation) new RemoteRecipientInformation.Handler().toObject(record.toByteArray());
		assertEquals(map, r.getProperties());
	}
}

/*
 * Stand-in for the SDK daemon that the Remote SDK (002_sdk) talks to, a server this project does
 * not have. It listens on 127.0.0.1, reads each command with CommandInputStream, hands the SDK
 * commands to the Local classes (Commands) and answers the daemon's own commands (NOP, STATUS,
 * LOG_LEVEL, STOP_DAEMON) itself, as the classes of com.norsarix.sdk.command.remote send them.
 */
package com.norsarix.sdk.daemon;

import com.norsarix.sdk.Versions;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.common.local.LocalConfig;
import com.norsarix.sdk.envelope.Envelope;
import com.norsarix.sdk.envelope.LocalizedEnvelope;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.CommandOutputStream;
import com.norsarix.sdk.io.command.LogLevelParameterCodes;
import com.norsarix.sdk.io.command.ParameterCodes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The daemon: one thread per connection, serving requests until the client closes.
 */
public class Daemon implements Runnable
{
	private static final Logger log = Logger.getLogger(Daemon.class);

	private final ServerSocket server;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final AtomicInteger connections = new AtomicInteger();
	private volatile boolean stopping = false;
	/** Counted down when the accept loop has ended, and the listening socket with it */
	private final CountDownLatch acceptLoopEnded = new CountDownLatch(1);

	// envelope builds served: size in envelope bytes, elapsed time in ms, over the successful ones
	private long builds, buildFailures, sizeSum, elapsedSum;
	private double sizeSquares, elapsedSquares;

	/**
	 * @param port The port on 127.0.0.1; 0 for any free one.
	 */
	public Daemon(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/**
	 * Accepts connections until stopped.
	 */
	public void run()
	{
		while (!stopping)
		{
			try
			{
				Socket s = server.accept();
				connections.incrementAndGet();
				open.add(s);
				new Thread(() -> serve(s), "daemon-" + s.getPort()).start();
			}
			catch (IOException e)
			{
				if (!stopping)
					log.error("Accept failed", e);
			}
		}
		acceptLoopEnded.countDown();
	}

	/**
	 * Stops accepting connections; open ones are served until their clients close them.
	 * @param immediate Also close the open connections now.
	 */
	public void stop(boolean immediate)
	{
		stopping = true;
		close(server);
		try
		{
			// a blocked accept lets the listening socket go only when it returns
			acceptLoopEnded.await(1, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		if (immediate)
			for (Socket s : open)
				close(s);
	}

	private static void close(java.io.Closeable c)
	{
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			log.debug("Close failed", e);
		}
	}

	private void serve(Socket s)
	{
		try
		{
			CommandInputStream in = new CommandInputStream(new BufferedInputStream(s.getInputStream()));
			CommandOutputStream out = new CommandOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true)
			{
				short cmd;
				try
				{
					cmd = in.readStart();
				}
				catch (EOFException e)
				{
					break;
				}
				handle(cmd, in, out);
			}
		}
		catch (Exception e)
		{
			// a bad version, a bad CRC or a cut-off request leaves the stream out of step
			log.info("Connection dropped: " + e);
		}
		finally
		{
			open.remove(s);
			close(s);
		}
	}

	/**
	 * Reads one request through END and the CRC, then answers it under the same command code.
	 */
	private void handle(short cmd, CommandInputStream in, CommandOutputStream out) throws IOException, CommandException
	{
		List<Map.Entry<Short, byte[]>> params = new ArrayList<Map.Entry<Short, byte[]>>();
		for (short p; (p = in.readParameterCode()) != ParameterCodes.END; )
			params.add(new AbstractMap.SimpleEntry<Short, byte[]>(p, in.readBytes(in.readDataLength())));
		in.readEnd();
		log.debug("Request " + CommandCodes.toString(cmd) + " with " + params.size() + " parameters");

		out.writeStart(cmd);
		Commands.Out o = new Commands.Out(out);
		switch (cmd)
		{
			case CommandCodes.STOP_DAEMON:
				stop(false);
				// fall through: the reply still goes out
			case CommandCodes.NOP:
				o.status(StatusCodes.OK, null);
				break;
			case CommandCodes.STATUS:
				status(o);
				break;
			case CommandCodes.LOG_LEVEL:
				logLevel(o, param(params, "ll"));
				break;
			default:
				long start = System.currentTimeMillis();
				Response r = Commands.serve(cmd, params, o);
				if (cmd == CommandCodes.BUILD_ENVELOPE)
					recordBuild((Envelope)r, System.currentTimeMillis() - start);
		}
		byte[] clientData = param(params, "cd");
		if (clientData != null && clientData.length > 0)
			out.writeParameter(ParameterCodes.CLIENT_DATA, clientData);
		out.writeEnd();
		if (cmd == CommandCodes.STOP_DAEMON && param(params, "im") != null)
			stop(true);
	}

	/** @return The last value of a parameter, or null */
	private static byte[] param(List<Map.Entry<Short, byte[]>> params, String code)
	{
		byte[] v = null;
		for (Map.Entry<Short, byte[]> e : params)
			if (e.getKey() == Commands.code(code))
				v = e.getValue();
		return v;
	}

	private synchronized void recordBuild(Envelope e, long elapsed)
	{
		if (e == null || e.getStatus() != StatusCodes.OK)
		{
			buildFailures++;
			return;
		}
		long size = e.getEnvelope() != null ? e.getEnvelope().length : 0;
		if (e.getEnvelopes() != null)
			for (LocalizedEnvelope l : e.getEnvelopes())
				size += l.getEnvelope() != null ? l.getEnvelope().length : 0;
		builds++;
		sizeSum += size;
		sizeSquares += (double)size * size;
		elapsedSum += elapsed;
		elapsedSquares += (double)elapsed * elapsed;
	}

	private static double deviation(double squares, double sum, long n)
	{
		return n == 0 ? 0 : Math.sqrt(Math.max(0, squares / n - (sum / n) * (sum / n)));
	}

	private synchronized void status(Commands.Out o) throws IOException
	{
		Runtime rt = Runtime.getRuntime();
		o.status(StatusCodes.OK, null);
		o.s("v ", () -> Versions.getPostXSDKVersion(false));
		o.i("bn", Versions::getBuildNumber);
		o.j("bt", () -> Versions.getBuildTime().getTime());
		o.i("ct", connections::get);
		o.i("ca", open::size);
		o.j("mf", rt::freeMemory);
		o.j("mt", rt::totalMemory);
		o.j("mm", rt::maxMemory);
		o.j("bs", () -> builds);
		o.j("bf", () -> buildFailures);
		o.j("ss", () -> sizeSum);
		o.d("sa", () -> builds == 0 ? 0.0 : (double)sizeSum / builds);
		o.d("sd", () -> deviation(sizeSquares, sizeSum, builds));
		o.j("es", () -> elapsedSum);
		o.d("ea", () -> builds == 0 ? 0.0 : (double)elapsedSum / builds);
		o.d("ed", () -> deviation(elapsedSquares, elapsedSum, builds));
	}

	/** Sets the root log level if one is given and reports the level in force. */
	private static void logLevel(Commands.Out o, byte[] name) throws IOException
	{
		Logger root = Logger.getRootLogger();
		String s = name == null ? null : Commands.str(name);
		Level level = s == null ? root.getLevel() : Level.toLevel(s, null);
		if (level == null)
			o.status(LogLevelParameterCodes.ERR_BAD_LEVEL, "Unknown log level: " + s);
		else
		{
			root.setLevel(level);
			o.status(StatusCodes.OK, null);
		}
		o.s("ll", () -> String.valueOf(root.getLevel()));
	}

	/**
	 * Sets the SDK up from the configuration directory and serves on 127.0.0.1 until stopped.
	 * Options: --config DIR, the SDK configuration directory (default config); --port N, the port
	 * on 127.0.0.1 (default 9700).
	 */
	public static void main(String[] args) throws Exception
	{
		Map<String, String> o = new java.util.HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		String dir = new File(o.getOrDefault("config", "config")).getAbsolutePath();
		LocalConfig.configureLogging(dir);
		LocalConfig.setConfigPath(dir);
		Daemon daemon = new Daemon(Integer.parseInt(o.getOrDefault("port", "9700")));
		System.out.println("SDK daemon stand-in on 127.0.0.1:" + daemon.getPort() + ", configuration " + dir);
		daemon.run();
	}
}

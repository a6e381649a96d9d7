/*
 * Decodes the daemon's reply to a status command into typed fields. Construction runs the
 * inherited init, which checks that the reply carries the STATUS command code and then passes each
 * parameter code and its length to processParameterCode until the end marker. Known status codes
 * are read straight into fields; any other code goes to the parent, which handles client data,
 * status and error text and throws on the rest. Fields missing from the reply keep their defaults
 * of zero, 0.0 or null, and the getters only return what parsing stored.
 */
package com.norsarix.sdk.command.remote;

import com.norsarix.sdk.common.remote.RemoteResponse;
import com.norsarix.sdk.io.command.CommandCodes;
import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.StatusParameterCodes;

import java.io.IOException;
import java.io.InputStream;

public class RemoteDaemonStatus extends RemoteResponse {

	private String version				= null;
	private int    buildNumber			= 0;
	private long   buildTime			= 0;
	private int    totalConnections		= 0;
	private int    activeConnections	= 0;
	private long   memoryFree			= 0;
	private long   memoryTotal			= 0;
	private long   memoryMax			= 0;
	private long   buildSuccesses		= 0;
	private long   buildFailures		= 0;
	private long   sizeSum				= 0;
	private double sizeAve				= 0.0;
	private double sizeDev				= 0.0;
	private long   elapsedSum			= 0;
	private double elapsedAve			= 0.0;
	private double elapsedDev			= 0.0;
	
	/**
	 * Wraps the raw stream in a CommandInputStream and reads the whole reply before returning, so
	 * construction blocks until the end marker arrives or the stream fails.
	 */
	public RemoteDaemonStatus(InputStream in) throws IOException, CommandException {
		this(new CommandInputStream(in));
	}
	
	/**
	 * A mismatched command code or an unknown parameter code aborts construction with
	 * CommandException, so no partly filled status object escapes.
	 */
	public RemoteDaemonStatus(CommandInputStream in) throws IOException, CommandException {
		init(CommandCodes.STATUS, in);
	}
	
	/**
	 * Numeric values are read by their fixed type width and ignore length; only VERSION passes
	 * length on, to readString. A code that appears twice in the reply overwrites the earlier
	 * value.
	 */
	protected void processParameterCode(CommandInputStream in, short param, int length) throws IOException, CommandException {
		switch (param) {
		case StatusParameterCodes.BUILD_FAILURES:
			buildFailures = in.readLong();
			break;
		case StatusParameterCodes.BUILD_NUMBER:
			buildNumber = in.readInt();
			break;
		case StatusParameterCodes.BUILD_SUCCESSES:
			buildSuccesses = in.readLong();
			break;
		case StatusParameterCodes.BUILD_TIME:
			buildTime = in.readLong();
			break;
		case StatusParameterCodes.CONNECTIONS_ACTIVE:
			activeConnections = in.readInt();
			break;
		case StatusParameterCodes.CONNECTIONS_TOTAL:
			totalConnections = in.readInt();
			break;
		
		case StatusParameterCodes.ELAPSED_AVE:
			elapsedAve = in.readDouble();
			break;
		case StatusParameterCodes.ELAPSED_DEV:
			elapsedDev = in.readDouble();
			break;
		case StatusParameterCodes.ELAPSED_SUM:
			elapsedSum = in.readLong();
			break;
		
		case StatusParameterCodes.MEMORY_FREE:
			memoryFree = in.readLong();
			break;
		case StatusParameterCodes.MEMORY_MAX:
			memoryMax = in.readLong();
			break;
		case StatusParameterCodes.MEMORY_TOTAL:
			memoryTotal = in.readLong();
			break;
			
		case StatusParameterCodes.SIZE_AVE:
			sizeAve = in.readDouble();
			break;
		case StatusParameterCodes.SIZE_DEV:
			sizeDev = in.readDouble();
			break;
		case StatusParameterCodes.SIZE_SUM:
			sizeSum = in.readLong();
			break;
			
		case StatusParameterCodes.VERSION:
			version = in.readString(length);
			break;
		// Codes not listed here go to the base handler so that shared codes still parse; a code it
		// doesn't know either raises CommandException.
		default:
			super.processParameterCode(in, param, length);
		}
	}

	public String getVersion() {
		return version;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public long getBuildTime() {
		return buildTime;
	}

	public int getTotalConnections() {
		return totalConnections;
	}

	public int getActiveConnections() {
		return activeConnections;
	}

	public long getMemoryFree() {
		return memoryFree;
	}

	public long getMemoryTotal() {
		return memoryTotal;
	}

	public long getMemoryMax() {
		return memoryMax;
	}

	public long getBuildSuccesses() {
		return buildSuccesses;
	}

	public long getBuildFailures() {
		return buildFailures;
	}

	public long getSizeSummary() {
		return sizeSum;
	}

	public double getSizeAverage() {
		return sizeAve;
	}

	public double getSizeStdDev() {
		return sizeDev;
	}

	public long getElapsedSummary() {
		return elapsedSum;
	}

	public double getElapsedAverage() {
		return elapsedAve;
	}

	public double getElapsedStdDev() {
		return elapsedDev;
	}
	
}

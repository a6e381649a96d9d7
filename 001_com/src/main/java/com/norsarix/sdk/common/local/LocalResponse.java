/*
 * Carries the result of a request: client data copied from the request, a short status and an
 * error text. Several constructors turn different outcomes into that pair. Status is 0 for the
 * plain success constructor. EnvelopeException and Throwable inputs give their status with a full
 * stack trace. KeyServerException splits on the sign of its code. HttpConnectionException codes
 * map to the HTTP_FAILURE_* statuses. The two memory statuses prepend a text naming the request
 * and this response and log it. Subclasses add their own payload fields on top of these three.
 */
package com.norsarix.sdk.common.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.keyserver.KeyServerException;
import com.norsarix.sdk.common.Response;
import com.norsarix.sdk.common.StatusCodes;
import com.norsarix.sdk.envelope.EnvelopeException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class LocalResponse implements Response {
	private static final Logger log = Logger.getLogger(LocalResponse.class);

	protected static final String STRING_ENCODING = "UTF-8";
	
	private byte[] clientData = null;
	/**
	 * Starts at -1 and stays there only if a constructor never assigns it.
	 */
	protected short status = -1;
	protected String error = null;
	
	
	/**
	 * Returns null for a null throwable, which leaves the error unset in the string constructor.
	 */
	private static String toStackTrace( Throwable t){
		if ( t == null ){
			return null;
		}
		
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	protected LocalResponse( LocalRequest request, EnvelopeException e) {
		// Goes through the Throwable constructor, so the error holds the whole stack trace of e,
		// not just its message.
		this( request, e.getStatusCode(), e);
	}
	
	protected LocalResponse( LocalRequest request, short status, Throwable t ) {
		this( request, status, toStackTrace(t));
	}
	
	protected LocalResponse( LocalRequest request, KeyServerException e) {
		clientData =  (request!=null?request.getClientData(): null);
		status = (short) e.getErrorCode();
		// A negative code marks a transport failure; an HTTP cause gets the detailed HTTP status,
		// any other cause the stack trace.
		if ( status < 0 ) {
			// Error is in HTTP communications
			Throwable root = e.getCause();
			if (root instanceof HttpConnectionException) {
				handleHttpException( request, (HttpConnectionException) root );
			} else {
				error = toStackTrace(e);
			}
		} else {
			// Error is a KeyServer Error
			status = 400;
			error = e.getMessage();
		}
	}


	/**
	 * The status is assigned before the memory texts are built, so toString() inside them already
	 * shows it while error is still null.
	 */
	protected LocalResponse( LocalRequest request, short status, String error){
		clientData =  (request!=null?request.getClientData(): null);
		this.status = status;
		
		// 666: out of memory, 665: maximum memory reached
		if ( status == StatusCodes.OUT_OF_MEMORY || status == StatusCodes.MAX_MEMORY_REACHED) {
			switch( status){
			case StatusCodes.MAX_MEMORY_REACHED:
				this.error = "Maximum Memory Reached. REQUEST:"+request+" RESPONSE:"+this;
				break;
			case StatusCodes.OUT_OF_MEMORY:
				this.error = "Out Of Memory. REQUEST:"+request+" RESPONSE:"+this;
				break;
			}
			
			// put the request toString in the log file
			log.error(this.error);
		}
		
		// A caller's error is appended on a new line after any memory text, e.g. "Maximum Memory
		// Reached. REQUEST:... RESPONSE:...\nx".
		if ( error != null ){
			if ( this.error != null ){
				this.error += "\n"+error;
			} else {
				this.error = error;
			}
		}
	}
	
	protected LocalResponse(LocalRequest request, HttpConnectionException e) {
		handleHttpException( request, e );
	}

	/**
	 * Sets the client data itself because the HttpConnectionException constructor does not call
	 * another constructor first.
	 */
	private void handleHttpException(LocalRequest request, HttpConnectionException e) {
		clientData =  (request!=null?request.getClientData(): null);
		switch ( e.getErrorCode()) {
			case HttpConnectionException.ERR_DNS:
				status = StatusCodes.HTTP_FAILURE_DNS;
				break;
			case HttpConnectionException.ERR_OPEN:
				status = StatusCodes.HTTP_FAILURE_OPEN;
				break;
			case HttpConnectionException.ERR_TLS_OPEN:
				status = StatusCodes.HTTP_FAILURE_TLS_OPEN;
				break;
			case HttpConnectionException.ERR_REQUEST:
				status = StatusCodes.HTTP_FAILURE_REQUEST;
				break;
			case HttpConnectionException.ERR_RESPONSE:
				status = StatusCodes.HTTP_FAILURE_RESPONSE;
				break;
			case HttpConnectionException.ERR_TLS_CLOSE:
				status = StatusCodes.HTTP_FAILURE_TLS_CLOSE;
				break;
			case HttpConnectionException.ERR_CLOSE:
				status = StatusCodes.HTTP_FAILURE_CLOSE;
				break;
				
			// Codes outside the seven listed all become HTTP_FAILURE_UNKNOWN.
			default:
				status = StatusCodes.HTTP_FAILURE_UNKNOWN;
				break;
		}
	
		error = e.getMessage();
		// Falls back to the error description when the exception carries no message.
		if ( error == null ) {
			error = e.getErrorDescription();
		}
		
		log.error("HTTP Connection Error (" + e.getErrorCode() + "): " + error);				
	}
	
	protected LocalResponse( LocalRequest request ) {
		this.clientData = (request!=null?request.getClientData(): null);
		this.status = 0;
	}

	public final byte[] getClientData(){
		return clientData;
	}

	public final short getStatus(){
		return status;
	}

	public final String getErrorMessage(){
		return error;
	}

	/**
	 * Reads the runtime memory figures afresh on every call instead of using LocalRequest's
	 * sampled values.
	 */
	public String toString(){
		Runtime run = Runtime.getRuntime();

		StringBuffer buf = new StringBuffer( this.getClass().getName() );
		buf.append( "[status="+status );
		buf.append( ", error="+error);
		buf.append( ", totalMemory="+run.totalMemory());
		buf.append( ", freeMemory="+run.freeMemory());
		buf.append( ", maxMemory="+run.maxMemory());
		buf.append("]");
		return buf.toString();
	}
}

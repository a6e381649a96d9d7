package com.norsarix.sdk.common.local;

import com.norsarix.comm.http.HttpConnectionException;
import com.norsarix.evp.EnvelopeText;
import com.norsarix.sdk.common.LocalizedText;

import java.util.Map;

/**
 * A user defined functionality for obtaining user defined information about localized text
 * available under the envelope profile.  The envelope profile is defined by the envelope
 * configuration.
 */
public class LocalLocalizedText extends LocalResponse implements LocalizedText
{
	private EnvelopeText envelopeText;

	protected LocalLocalizedText(LocalGetLocalizedText request, EnvelopeText text)
	{
		super(request);
		envelopeText = text;
	}

	protected LocalLocalizedText(LocalRequest request, short status, Throwable t)
	{
		super(request, status, t);
	}
	
	protected LocalLocalizedText(LocalRequest request, HttpConnectionException e)
	{
		super(request, e);
	}
	
	protected LocalLocalizedText(LocalRequest request, short status, String error)
	{
		super(request, status, error);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.LocalizedText#getSupportedLocales()
	 */
	public Map getSupportedLocales()
	{
		return envelopeText.getSupportedLocales();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.LocalizedText#getMessageBodyHTML()
	 */
	public Map getMessageBodyHTML()
	{
		return envelopeText.getMessageBodyHTML();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norsarix.sdk.common.LocalizedText#getMessageBodyText()
	 */
	public Map getMessageBodyText()
	{
		return envelopeText.getMessageBodyText();
	}
}

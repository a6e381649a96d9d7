/*
 * Checked exception for an envelope profile that cannot be found, optionally carrying the
 * requested name; getProfileName returns null after the no-argument constructor.
 */
package com.norsarix.evp;

public class
NoSuchEnvelopeProfileException
extends Exception
{

	public static final String
		Ident="$Id: NoSuchEnvelopeProfileException.java,v 1.2 2008-06-20 23:14:32 jdoe Exp $"
	;


	private String profileName;


	public
	NoSuchEnvelopeProfileException()
	{
		super("requested envelope profile not found");
	} // NoSuchEnvelopeProfileException


	public
	NoSuchEnvelopeProfileException(String profileName)
	{
		super("requested envelope profile `" + profileName + "' not found");
		this.profileName = profileName;
	} // NoSuchEnvelopeProfileException


	public String
	getProfileName()
	{
		return profileName;
	} // getProfileName

} // NoSuchEnvelopeProfileException

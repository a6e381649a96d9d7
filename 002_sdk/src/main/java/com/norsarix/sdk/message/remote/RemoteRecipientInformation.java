/*
 * Decodes one recipient entry from a block of the message information reply. The constructor walks
 * the block one parameter at a time, subtracting each header and data length from the byte count,
 * and keeps only the recipient data map. The nested Handler lets CommandInputStream build one of
 * these objects for each array element.
 */
package com.norsarix.sdk.message.remote;

import com.norsarix.sdk.io.command.CommandException;
import com.norsarix.sdk.io.command.CommandInputStream;
import com.norsarix.sdk.io.command.MessageInformationParameterCodes;
import com.norsarix.sdk.message.AbstractRecipientInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class RemoteRecipientInformation extends AbstractRecipientInformation
{
	private Map properties = null;

	public RemoteRecipientInformation( InputStream in, int length )
	throws IOException, CommandException
	{
		this( new CommandInputStream( in ), length );
	}

	public RemoteRecipientInformation( CommandInputStream in, int length )
	throws IOException, CommandException
	{
		// Each parameter is a 2-byte code and a 4-byte data length, followed by the data
		while ( length > 0 )
		{
			int len;
			short param = in.readParameterCode();

			// The count falls as each part is read; for example, a 20-byte entry holding one
			// 14-byte map goes 20, 18, 14, 0.
			length -= 2;
			len = in.readDataLength();
			length -= 4;

			switch ( param )
			{
				case MessageInformationParameterCodes.RECIPIENT_DATA:
					properties = in.readMap( len );

					break;
				default:
			}

			length -= len;
		}

		// A negative remainder means a declared data length ran past the end of the block.
		if ( length != 0 )
		{
			throw new CommandException( "Length of RecipientInformation mismatch by " + length );
		}
	}

	public Map getProperties()
	{
		return properties;
	}

	/**
	 * CommandInputStream.readArray uses this handler to turn each entry's bytes into an object.
	 */
	public static class Handler implements CommandInputStream.Handler
	{
		public Object toObject( byte[] data )
		throws IOException
		{
			try
			{
				InputStream in = new ByteArrayInputStream( data );

				return new RemoteRecipientInformation( in, data.length );
			}
			catch ( CommandException e )
			{
				// The CommandException is rewrapped because toObject declares only IOException;
				// only the message text is kept.
				throw new IOException( e.getMessage() );
			}
		}

		public Object[] getType( int size )
		{
			// The typed array lets the caller receive RemoteRecipientInformation elements.
			return new RemoteRecipientInformation[size];
		}
	}
}

package com.norsarix.util;

/** Exception thrown when an error occurs parsing a version. */
public class VersionParseException extends VersionException
{

  /** This class's identity */
  private static final String ident =
      "$Id: VersionParseException.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";


  // Where did the error occur?
  private int offset;


  /** Creates the exception. */
  public VersionParseException(String message, int offset)
  {
    super(message);
    // The string index where parsing stopped. Searches and CVS keyword failures report the offset
    // they started from.
    this.offset = offset;
  }


  /** Where in the String did the error exist? */
  public int getErrorOffset()
  {
    return offset;
  }


  @Override
  public String toString()
  {
    String s = super.toString();
    if (s == null) s = "Version parse exception";
    return s + " @ " + offset;
  }

}

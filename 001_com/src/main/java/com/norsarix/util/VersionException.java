package com.norsarix.util;

/** Superclass of all version exceptions. */
public abstract class VersionException extends RuntimeException
{

  /** This class's identity */
  private static final String ident =
      "$Id: VersionException.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";


  /** Creates the exception. */
  protected VersionException(String message)
  {
    // Unchecked, so the Version constructors throw it without declaring it.
    super(message);
  }

}

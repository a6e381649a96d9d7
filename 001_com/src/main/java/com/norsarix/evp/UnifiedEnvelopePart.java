package com.norsarix.evp;

import com.norsarix.templateengine.TemplateEngineFactory;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//==============================================================================
// Class :        UnifiedEnvelopePart
// Description : This class provides envelope text information for EnvelopeDescriptor
//==============================================================================

public class UnifiedEnvelopePart extends EnvelopePart
{
  public static final String Ident = "$Id: UnifiedEnvelopePart.java,v 1.2 2008-06-20 23:14:32 devuser Exp $";

	//-------------------------------------------------------------------------
	// CLASS MEMBERS
	//-------------------------------------------------------------------------

  // Class members
	private static final Object[][] typeNames =
	{
		// type,                         file name(s)
		{ENTRY_UNIFIED,            new String[] {"envelope.html", "envelope.htm"}},
	};
	private static final Map typesToFiles = new HashMap();
	private static final Map filesToTypes = new HashMap();
  private String profileName;
  private EnvelopeProfile profile;
  private String subPath;

	// Class initializers
	static
	{
		calcTypeMappings(typeNames, typesToFiles, filesToTypes);
	}

	//-------------------------------------------------------------------------
	// STATIC METHODS
	//-------------------------------------------------------------------------

  /**
   * Get canonical subcomponent name from type code.
   * @param type is the type code
   * @return the canonical name
   */
	public static String getCanonicalName(int type)
	{
    // Boxes the code so the lookup matches the Integer keys of typesToFiles.
    return getCanonicalName(new Integer(type));
	}

	/**
   * Get canonical subcomponent name from type code.
   * @param type is the type code
   * @return the canonical name
   */
  public static String getCanonicalName(Integer type)
	{
		return EnvelopePart.getCanonicalName(typesToFiles, type);
	}

  /**
   * Get subcomponent type from name.
   * @param name is the name
   * @return the type
   */
	public static int getType(String name)
	{
		return EnvelopePart.getType(filesToTypes, name);
	}

	/**
	 * Get set of types (Integers)
	 * @return the set of types
	 */
	public static Set getTypes()
	{
		return EnvelopePart.getTypes(typesToFiles);
	}

  /**
   * Get array of types (Integers)
   * @return the array of types
   */
  public static Integer[] getTypesArray()
  {
    return EnvelopePart.getTypesArray(typeNames);
  }

  //-------------------------------------------------------------------------
  // CONSTRUCTORS
  //-------------------------------------------------------------------------

	public UnifiedEnvelopePart(EnvelopeProfile p, String dir, String subPath,
	  String name) throws Exception
	{
    // With a null dir, new File(null, path) resolves the path on its own, relative to the working
    // directory.
    this(p, dir == null ? null : new File(dir), subPath, name, false);
	}

	public UnifiedEnvelopePart(EnvelopeProfile p, File dir, String subPath,
	  String name) throws Exception
	{
    this(p, dir, subPath, name, false);
	}
	
	public UnifiedEnvelopePart(EnvelopeProfile p, String dir, String subPath,
	  String name, boolean preFetch) throws Exception
	{
    this(p, dir == null ? null : new File(dir), subPath, name, preFetch);
	}

  public UnifiedEnvelopePart(EnvelopeProfile p, File dir, String subPath,
    String name, boolean preFetch) throws Exception
  {
    // Load profile
    profile = p;
    profileName = profile.getName();

    // The field keeps subPath without the trailing separator added below. That is the form passed
    // to addTemplateFields.
    this.subPath = subPath;
    this.name = name;
    TEName = profile.getTEName();
    encoding = profile.getEncoding();

    // The envelope file is referenced by its full path name
    if (subPath.length() > 0)
      subPath = subPath+File.separator;
    file = new File(dir, subPath+name);
    // Without preFetch, nothing is loaded until the first refresh call.
    if (preFetch)
      refresh(true);
  }

	//-------------------------------------------------------------------------
	// RUNTIME METHODS
	//-------------------------------------------------------------------------

	public static int getType(String uniName, String name)
	{
		// The name matching uniName always maps to 32, ahead of the table lookup.
		if (name.equals(uniName))
			return 32;
		else
			return UnifiedEnvelopePart.getType(name);
	}

  /**
   * Refresh envelope part
   * @param force will force a refresh
   * @return true if envelope was changed
   */
  @Override
  public synchronized boolean refresh(boolean force) throws Exception
  {
  	StringWriter w;
  	Map m;

  	// Nothing to do if neither the profile nor the part changed
  	profile = EnvelopeProfileCache.getEnvelopeProfile(profileName, profile);
  	// A changed profile forces the part to reload even if its own file is unchanged, because
  	// profile fields are merged into it.
  	if (!profile.refresh(force))
  	{
  		if (!super.refresh(force))
  			return false;
  	}
  	else
  		super.refresh(true);

  	// Merge in profile fields, then reload the merged result
  	w = new StringWriter();
    m = profile.addTemplateFields(null, subPath);
  	// The merge must use the old engine before TE is replaced below. The new engine then loads
  	// only the merged text.
  	TE.mergeTemplateData(m, null, w);
		TE = TemplateEngineFactory.instance().createTemplateEngineByName(TEName);
  	TE.loadTemplateData(w.toString());
    return true;
  }
}

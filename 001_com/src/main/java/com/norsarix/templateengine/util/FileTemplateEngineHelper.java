package com.norsarix.templateengine.util;

import com.norsarix.templateengine.FileParseException;
import com.norsarix.templateengine.TemplateEngine;
import com.norsarix.templateengine.TemplateEngineFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *	FileTemplateEngineHelper
 *
 *	FileTemplateEngineHelper provides an interface for performing a 'cd\' command
 *	into sub-directories. It builds up a flat hash-table upon initialization.
 * 
 *  The primary use of this helper is to maintain a hierarchical view of entire file-system
 *  tree (starting from a specified root directory) so that the invoker has minimal requirement
 *  in dealing with directory path intricacies and getting the TemplateEngine object directly.
 *
 *	@todo/future-considerations	- allow parsing errors to be reported, transformed into exceptions
 *					- allow a simple file I/O interface with parent directory
 *					  traversal in the event that one is not using templates.
 */

public class FileTemplateEngineHelper {
	private static final String Ident = "$Id: FileTemplateEngineHelper.java,v 1.3 2014-07-10 12:28:14 bjones Exp $";

	/**
	 *  The default encoding used to read and write template documents.
	 */
	public static final String LATIN_1 = "ISO-8859-1";

	/**
	 * With the default of 2, the root, its children and its grandchildren are searched.
	 */
	private int m_maxDirWalkDepth = 2;	

	/**
	 *	Constructor
	 *
	 * 	@param rootDir		The root directory to search from.
	 * 	@param templateFile	The template file name to search for.
	 */
	public FileTemplateEngineHelper(String rootDir, String templateFile)
			throws java.io.FileNotFoundException,
				FileParseException, Exception {
		this(rootDir, templateFile, "postx", LATIN_1);
	}

	/**
	 *	Constructor
	 *
	 * 	@param rootDir		The root directory to search from.
	 * 	@param templateFile	The template file name to search for.
	 * 	@param templateType	The type of the template (postx/velocity/etc)
	 */
	public FileTemplateEngineHelper(String rootDir, String templateFile, String templateType)
			throws java.io.FileNotFoundException,
				FileParseException, Exception {
		this(rootDir, templateFile, templateType, LATIN_1);
	}

	/**
	 *	Constructor
	 *
	 * 	@param rootDir		The root directory to search from.
	 * 	@param templateFile	The template file name to search for.
	 * 	@param templateType	The type of the template (postx/velocity/etc)
	 * 	@param encoding		The encoding used to read the template file.
	 */
	public FileTemplateEngineHelper(String rootDir, String templateFile, String templateType, String encoding)
			throws java.io.FileNotFoundException,
				FileParseException, Exception {
		buildHashMap(rootDir, templateFile, templateType, encoding);
	}

	/**
	 * Sets the maximum depth that is searched during template file building.
	 * The default maximum depth if not explicitly set is 2.
	 * 
	 * @param depth The maximum depth down from the rootDir to search for the 
	 * template file.
	 */
	public void setMaxDirectoryWalkDepth(int depth) {
		// This value is only read while the constructor builds the map, so setting it afterwards
		// leaves the map as it is.
		m_maxDirWalkDepth = depth;
	}

	/**
 	 * Method to return the highest Template Engine in the chain relative
	 * to the specified relative directory.
 	 * 
	 * @param relDir relative directory
	 * @return TemplateEngine or null
	 */
	public TemplateEngine getHighestTEObject(String relDir)
			throws Exception {
		Object obj = null;
		
		// Keys are stored upper-cased, so lookups ignore case. relDir is expected in the
		// "./en/US/" form, ending with a separator.
		obj = m_map.get(relDir.toUpperCase());
		// On a miss, the search moves one directory up and tries again, e.g. "./en/US/" then
		// "./en/" then "./". After "./" it returns null. relDir must contain File.separator, or
		// the substring call throws.
		if(obj == null) {
			int index = 0;

			/*	Strip the last directory off
			 */
			relDir = relDir.substring(0, relDir.lastIndexOf(File.separator));
			index = relDir.lastIndexOf(File.separator);

			//	weve reached the root of the directory tree
			if(index == -1)
				return null;

			//	try again, with the parent directory
			return getHighestTEObject(relDir.substring(0, index+1));
		}
		return (TemplateEngine)obj;
	}

	/**
 	 * Method to return the corresponding Template Engine object with respect
	 * to the specified relative directory.
 	 * 
	 * @param relDir relative directory
	 * @return TemplateEngine
	 */
	public TemplateEngine getLowestTEObject(String relDir)
			throws Exception {
		Object obj = null;
		// Only the part up to and including the first separator is used, so "./en/US/" looks up
		// "./", the template found directly in the root.
		int index = relDir.indexOf(File.separator);

		obj = m_map.get(
			relDir.substring(0, index+1).toUpperCase()
		);

		return (TemplateEngine)obj;
	}

	/*********************************************************************************
	 	Private Implementation
		Directory <-> TemplateEngine Object Map
	*********************************************************************************/
	private Map m_map;	
	private String m_templateFile;
	private String m_templateType;
	private String m_encoding;

	/*
 	 * Private helper class that enables getting a list of "templateFile" 
	 * files for a given directory iterator
 	 */
	private class matchFile implements FileFilter {
		private String filename;
		private boolean retainDirectories=false;

		public matchFile(String s, boolean retain) { 
			filename = s; 
			retainDirectories = retain;
		}
		public boolean accept(File pathname) {
			// Directories are kept so getFileList can descend into them. Files match on name,
			// ignoring case.
			if(retainDirectories && pathname.isDirectory()) {
				return true;
			}
			return filename.equalsIgnoreCase(pathname.getName());
		}
	}

	private void buildHashMap(String strRootDir, String templateFile, String templateType, String encoding)
			throws java.io.FileNotFoundException, FileParseException, Exception {
		m_map = new HashMap(10);	
		// These are set before getFileList runs, since matchFile reads m_templateFile. The root is
		// then made to end with a separator (null becomes "./"), and its length is what gets cut
		// off each listed path below.
		m_templateFile = templateFile;
		m_templateType = templateType;			
		m_encoding = encoding;
		//	Ensure we are pointing to a local root directory
		if(strRootDir == null)
			strRootDir = ".".concat(File.separator);
		else if(strRootDir.endsWith(File.separator) == false)
			strRootDir = strRootDir.concat(File.separator);

		/*	For each default file and environment, create a hash table entry corresponding
			to its relative path to the default environment directory 
		 */
		List fList = getFileList(new File(strRootDir), 0);
		// With no list, the map stays empty and every lookup returns null.
		if(fList == null)
			return;

		for(int i=0; i<fList.size(); i++) {
			Properties props = new Properties();
			File file = new File((String)fList.get(i));
			// Example: root "/tpl/" and file "/tpl/en/US/msg.txt" give "./en/US/msg.txt", which
			// the next step cuts to "./en/US/". That is stored under the key "./EN/US/".
			String relPath = ".".concat(File.separator).concat(
				((String)fList.get(i)).substring(strRootDir.length())
			);
			//	Strip (only the template name) from the path
			relPath = relPath.substring(0, relPath.length() - file.getName().length());

			TemplateEngine te = null;

			/*	Fill out the necessary template parameter				
				[velocity] file.resource.loader.path, runtime.log
			 */
			if(
			   templateType.equalsIgnoreCase("velocity") || templateType.equalsIgnoreCase("newvelocity")
			) {
				String parentDir=file.getParent();	

				if(strRootDir != null) {
					if(strRootDir.endsWith(File.separator) == false)
						strRootDir += File.separator;
					// Velocity loads templates from the root directory and writes velocity.log
					// there.
					props.setProperty(
						"file.resource.loader.path", strRootDir
					);	
					props.setProperty(
						"runtime.log", strRootDir.concat("velocity.log")
					);
					props.setProperty(
						"runtime.log.invalid.references", "false"
					);	
				}

				//	the file is given relative to the root directory, which is
				//	specified through the file.resource.loader.path property
				String[] s = {relPath.concat(file.getName())};
				te = TemplateEngineFactory.instance()
					.createTemplateEngineByName(templateType, s, props, encoding);
			} else {
				String[] s = {(String)fList.get(i)};
				te = TemplateEngineFactory.instance()
					.createTemplateEngineByName(templateType, s, props, encoding);
			}	

			// There is one engine per directory holding the template. The key is upper-cased to
			// match the lookups.
			m_map.put(relPath.toUpperCase(), te);
		}
	}

	private List getFileList(File rootDir, int curDirDepth)
			throws Exception {
		// Depth 0 is the root. A limit of 0 or less disables the check, so the whole tree is
		// walked.
		if(m_maxDirWalkDepth > 0 && curDirDepth > m_maxDirWalkDepth)
			return null;
		File[] files = rootDir.listFiles(
			new matchFile(m_templateFile, true)
		);
		// listFiles gives null when the path is not a readable directory, so that subtree adds
		// nothing.
		if(files == null)
			return null;
		int l = files.length;
		List fList = new ArrayList();
	
		for(int i=0;i<l;i++) {
			if(files[i].isDirectory()) {
				List subList = getFileList(files[i], curDirDepth+1);
				if(subList != null)
					fList.addAll(subList);
			} else
				fList.add(files[i].getAbsolutePath());
		}
		return fList;
	}
}

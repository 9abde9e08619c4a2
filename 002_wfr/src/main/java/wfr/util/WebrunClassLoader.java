/*
 * Looks up classes, checks for class files and finds the class folder, either through a pluggable
 * WebrunClassLoaderInterface or through built-in defaults. Every public method except
 * setClassLoader first calls init, which on its first run creates the class named by the
 * webrun.classLoader system property. When that property is set, init replaces anything passed to
 * setClassLoader before the first lookup.
 */
package wfr.util;

import java.io.File;
import java.net.URLDecoder;

public class WebrunClassLoader
{

	private static WebrunClassLoaderInterface definedClassLoader; 
	private static boolean initializated = false;
	
	/**
	 * The body runs once, and synchronized makes concurrent first callers create a single
	 * instance. A load, instantiation or cast failure is rethrown before initializated is set, so
	 * the next call tries again.
	 */
	private static synchronized void init() throws ClassNotFoundException {
		if (!initializated) {
			final String classLoaderName = System.getProperty("webrun.classLoader");
			if (classLoaderName != null && classLoaderName.length() > 0) {
				try {
					definedClassLoader = (WebrunClassLoaderInterface) Class.forName(classLoaderName).newInstance();
				}
				catch(Exception e) {
					throw new ClassNotFoundException(e.getMessage(), e);
				}
			}
			initializated = true;
		}
	}
	
	public static void setClassLoader(WebrunClassLoaderInterface classLoader)
	{ 
		definedClassLoader = classLoader;
	}
	
	public static Class<?> forName(String className) throws ClassNotFoundException {
		init();

		if (definedClassLoader != null) {
			return definedClassLoader.forName(className);
		}
		else {
			return Class.forName(className);
		}
	}
	
	/**
	 * Without a custom loader, projectLabel is ignored and null is returned rather than an
	 * exception, so callers must check for null.
	 */
	public static Class<?> forName(String projectLabel, String className) throws ClassNotFoundException {
		init();
		
		if (definedClassLoader != null) {
			return definedClassLoader.forName(projectLabel, className);
		}
		else {
			return null;
		}
	}
	
	public static boolean hasUserDefinedClassLoader() throws ClassNotFoundException {
		init();
		
		return (definedClassLoader != null);
	}
	
	public static boolean classFileExists(String className, String classLoader) throws Exception
	{
		init();
		
		if (definedClassLoader != null) {
			return definedClassLoader.classFileExists(className, classLoader);
		}
		
		// Turns the class name into a path, e.g. a.b.C with classLoader x becomes
		// a/b/C.class.webrun.x under the class folder on a Unix-style system.
		String fileName = className.replace('.',File.separatorChar);
		File f = new File(Functions.classFolder() + File.separatorChar + fileName + ".class.webrun." + classLoader);
		
		return f.exists();
	}
	
	public static boolean classFileExists(String className) throws Exception
	{
		init();
		
		if (definedClassLoader != null) {
			return definedClassLoader.classFileExists(className);
		}
		
		String fileName = className.replace('.',File.separatorChar);
		File f = new File(Functions.classFolder() + File.separatorChar + fileName + ".class");
		boolean exists = f.exists();
		
		if (exists) {
			return true;
		}
		else {
			// No class file in the class folder: fall back to looking the class up on the class path
			try
			{
				// Class.forName also initializes the class it finds, so static initializers may
				// run during this check.
				Class.forName(className);
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}
	

	public static String classFolder(Class<?> clazz, Boolean useclassPackageFolder) throws Exception
	{
		init();
		
		if (definedClassLoader != null) {
			return definedClassLoader.classFolder(clazz, useclassPackageFolder);
		}

		String classFolder = "";
		String decodedPath;
		
		try {
			Class<?> cl = WebrunClassLoader.class;
			if (cl.getProtectionDomain() != null &&
					cl.getProtectionDomain().getCodeSource() != null) {
				// The base folder is where this class was loaded from. '+' is escaped first so
				// that URLDecoder keeps a literal plus instead of turning it into a space.
				decodedPath = URLDecoder.decode(cl.getProtectionDomain().getCodeSource().getLocation().toString().replace("+", "%2B"), "UTF-8");
				String fileExp = "file:";
				String vfsExp = "vfs:";
				if (Functions.isWindows()) {
					fileExp += "/?";
					vfsExp += "/?";
				}
				// Removes the scheme prefix and the trailing package path plus class file, e.g.
				// file:/opt/app/classes/wfr/util/WebrunClassLoader.class becomes /opt/app/classes.
				classFolder = decodedPath.replaceAll(fileExp +"|" + vfsExp + "|[/\\\\]wfr[/\\\\]util[/\\\\]" + cl.getSimpleName() + ".class", "");
			}
		}
		catch (Exception e) {
			// On failure fall back to an empty base folder
			classFolder = "";
		}
		
		// A null flag throws NullPointerException on unboxing. When the flag is true, the package
		// of clazz is appended, so package a.b gives the folder plus a/b.
		if (useclassPackageFolder) {
			return Functions.adjustPath(classFolder + File.separatorChar + clazz.getPackage().getName().replace('.', File.separatorChar));
		}
		else {
			return Functions.adjustPath(classFolder);
		}
	}
	
}

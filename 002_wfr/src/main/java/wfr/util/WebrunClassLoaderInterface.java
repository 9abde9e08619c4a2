/*
 * Contract for a pluggable loader: each method matches a static WebrunClassLoader method, which
 * passes its calls here once an implementation is installed.
 */
package wfr.util;

public interface WebrunClassLoaderInterface
{
	public Class<?> forName(String className) throws ClassNotFoundException;
	public Class<?> forName(String projectLabel, String className) throws ClassNotFoundException;
	public boolean classFileExists(String className, String classLoader) throws Exception;
	public boolean classFileExists(String className) throws Exception;
	public String classFolder(Class<?> clazz, Boolean useclassPackageFolder) throws Exception;
}

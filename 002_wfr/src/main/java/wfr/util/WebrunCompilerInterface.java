package wfr.util;

/**
 * A compiler that replaces the built-in javac call. WebrunCompiler creates it from the class
 * named in the system property "webrun.compiler", or takes one through setCompiler.
 */
public interface WebrunCompilerInterface {

	void compileFile(String[] sources, String outputDir, String classPath) throws Exception;

	void compileFile(String[] sources, String outputDir, String classPath, String javaVersion) throws Exception;
}

/*
 * Passes compile requests to a pluggable compiler, created on first use from the webrun.compiler
 * system property or given through setCompiler. When no compiler is installed, both compileFile
 * overloads return quietly without compiling anything.
 */
package wfr.util;

public class WebrunCompiler
{

	private static WebrunCompilerInterface definedCompiler; 
	private static boolean initializated = false;
	
	/**
	 * A failed instantiation propagates before initializated is set, so the next call tries again;
	 * a compiler passed to setCompiler earlier is replaced when the property is set.
	 */
	private static void init() throws Exception {
		if (!initializated) {
			final String compilerName = System.getProperty("webrun.compiler");
			if (compilerName != null && compilerName.length() > 0) {
				definedCompiler = (WebrunCompilerInterface) Class.forName(compilerName).newInstance();
			}
			initializated = true;
		}
	}
	
	public static void setCompiler(WebrunCompilerInterface compiler)
	{ 
		definedCompiler = compiler;
	}
		
	public static void compileFile(String[] sources, String outputDir, String classPath) throws Exception
	{
		init();
		
		if (definedCompiler != null) {
			definedCompiler.compileFile(sources, outputDir, classPath);
		}
	}

	public static boolean hasUserDefinedCompiler() throws Exception {
		init();
		
		return (definedCompiler != null);
	}
	
	public static void compileFile(String[] sources, String outputDir, String classPath, String javaVersion) throws Exception
	{
		init();
		
		if (definedCompiler != null) {
			definedCompiler.compileFile(sources, outputDir, classPath, javaVersion);
		}
	}
}

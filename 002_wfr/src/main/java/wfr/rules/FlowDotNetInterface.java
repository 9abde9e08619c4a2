package wfr.rules;

/**
 * Compiler of the .NET flow functions (WebrunFunctionsDotNet.cs), used only on the .NET
 * platform through DotNetFlowMethodsManager.DOTNET_COMPILER; the host sets it, nothing in this
 * tree implements it.
 */
public interface FlowDotNetInterface {

	/** Binds the compiled wrapper class packageName.className. */
	void assignWrapperClass(String packageName, String className) throws Exception;

	/**
	 * Compiles the source file into destination (null: the system's own folder); assign binds the
	 * wrapper class afterwards, as assignWrapperClass does (false when generating for deployment).
	 */
	void compile(String sourceFile, String className, String destination, boolean assign) throws Exception;
}

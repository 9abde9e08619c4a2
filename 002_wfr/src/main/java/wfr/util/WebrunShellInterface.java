package wfr.util;

/**
 * A shell that replaces Runtime.exec in WebrunShell once set through setOtherShell.
 */
public interface WebrunShellInterface {

	/** Runs the command and waits for it; failures are not thrown. */
	void exec(String cmd);

	/** Runs the command and returns its standard output. */
	String exec2(String command) throws Exception;
}

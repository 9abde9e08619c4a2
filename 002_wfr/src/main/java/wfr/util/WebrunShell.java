package wfr.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WebrunShell {
	
	private static Logger logger = Logger.getLogger(Functions.class);
	private static WebrunShellInterface otherShell = null;
	
	/**
	 * Blocks until the process exits. Failures are logged and not thrown, and the process output
	 * is discarded. The command is split at white space, as Runtime.exec splits it.
	 */
	public static void exec(String cmd) {
		if (otherShell != null) {
			otherShell.exec(cmd);
		}
		else {
			try {
				new ProcessBuilder(cmd.trim().split("[ \t\n\r\f]+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			} catch (Exception e) {
				logger.error("SYSTEM","GER",e.getMessage(),e);
			}
		}
	}
	
	/**
	 * Returns only standard output, with "\n" after every line, or "" when there is none. Standard
	 * error is discarded and the exit code is ignored.
	 */
	public static String exec2(String command) throws Exception {
		if (otherShell != null) {
			return otherShell.exec2(command);
		}
		
		String line = "";
		String output = "";
		Process process = new ProcessBuilder(command.trim().split("[ \t\n\r\f]+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = br.readLine()) != null) {
				output = output + line + "\n";
			}
		}
		finally
		{
			if (br != null)
			{
				br.close();
			}
		}
		return output;
	}

	/**
	 * Starts the process from Functions.commandToList() without a shell. When a delegate is set,
	 * this calls its exec2() instead.
	 */
	public static String execCommandAsList(String command) throws Exception {
		if (otherShell != null) {
			return otherShell.exec2(command);
		}
		
		String output = "";
		Process process = new ProcessBuilder(Functions.commandToList(command)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = "";
			while ((line = br.readLine()) != null) {
				output = output + line + "\n";
			}
		}
		finally
		{
			if (br != null)
			{
				br.close();
			}
		}
		return output;
	}

	public static void setOtherShell(WebrunShellInterface otherShell) {
		WebrunShell.otherShell = otherShell;
	}
}

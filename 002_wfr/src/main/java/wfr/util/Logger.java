/*
 * Writes log entries to standard output through one shared instance, whatever class is passed to
 * getLogger. The error and info methods forward to debug overloads with the same parameters, so
 * all levels print the same way. Each entry is a date-time header, labelled fields and a trailing
 * blank line. Every method prints nothing unless the static debugMode flag is true, which is its
 * starting value.
 */
package wfr.util;

import java.util.Calendar;

public class Logger {

	private static final Logger logger = new Logger();
	/**
	 * Public and mutable: setting it false silences every method at once.
	 */
	public static boolean debugMode = true;
	
	private Logger() {
		super();
	}
	
	/**
	 * The class argument is ignored; all callers share the same instance.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return logger;
	}
	
	/**
	 * A Throwable message prints its stack trace instead of a text line. Stack traces come from
	 * Throwable.printStackTrace, which writes to standard error, so they can appear apart from the
	 * text on standard output.
	 */
	public void debug(Object message) {
		if (debugMode) {
			printDateTime();
			if (message instanceof Throwable) {
				printStackTrace((Throwable)message);
			} else
				System.out.printf("Message: %s", message);
			blankLines();
		}
	}
	
	public void debug(String user, String system, Object message) {
		if (debugMode) {
			printDateTime();
			System.out.printf("User: %s\n", user);
			System.out.printf("System: %s\n", system);
			if (message instanceof Throwable) {
				printStackTrace((Throwable)message);
			} else
				System.out.printf("Message: %s", message);
			blankLines();
		}
	}
	
	/**
	 * The message line ends in a newline because the exception part follows. When the message is
	 * itself a Throwable, both its trace and the exception's trace print.
	 */
	public void debug(String user, String system, Object message, Throwable exception) {
		if (debugMode) {
			printDateTime();
			System.out.printf("User: %s\n", user);
			System.out.printf("System: %s\n", system);
			if (message instanceof Throwable) {
				printStackTrace((Throwable)message);
			} else
				System.out.printf("Message: %s\n", message);
			if (exception != null)
				printStackTrace(exception);
			else
				System.out.println("Exception has not been defined.");
			blankLines();
		}
	}
	
	public void debug(String user, String system, String shortMessage, String longMessage) {
		if (debugMode) {
			printDateTime();
			System.out.printf("User: %s\n", user);
			System.out.printf("System: %s\n", system);
			System.out.printf("Short Message: %s\n", shortMessage);
			System.out.printf("Long Message: %s", longMessage);
			blankLines();
		}
	}
	
	public void debug(String user, String system, String shortMessage, String longMessage, Throwable exception) {
		if (debugMode) {
			printDateTime();
			System.out.printf("User: %s\n", user);
			System.out.printf("System: %s\n", system);
			System.out.printf("Short Message: %s\n", shortMessage);
			System.out.printf("Long Message: %s\n", longMessage);
			if (exception != null)
				printStackTrace(exception);
			else
				System.out.println("Exception has not been defined.");
			blankLines();
		}
	}
	
	/**
	 * Same output as debug; nothing marks the entry as an error.
	 */
	public void error(String user, String system, Object message) {
		debug(user, system, message);
	}
	
	public void error(String user, String system, String shortMessage, String longMessage, Throwable exception) {
		debug(user, system, shortMessage, longMessage, exception);
	}
	
	public void error(Object message) {
		debug(message);
	}
	
	public void error(String user, String system, Object message, Throwable exception) {
		debug(user, system, message, exception);
	}
	
	public void info(Object message) {
		debug(message);
	}
	
	public void info(String user, String system, Object message) {
		debug(user, system, message);
	}
	
	public void info(String user, String system, String shortMessage, String longMessage) {
		debug(user, system, shortMessage, longMessage);
	}
	
	public void info(String user, String system, Object message, Throwable exception) {
		debug(user, system, message, exception);
	}
	
	/**
	 * time is read as epoch milliseconds and printed only as its clock time (%tT, HH:MM:SS) in the
	 * default time zone, so 0 prints 00:00:00 only where that zone is UTC.
	 */
	@Deprecated
	public void sql(String user, String system, String formId, long time) {
		if (debugMode) {
			printDateTime();
			System.out.printf("User: %s\n", user);
			System.out.printf("System: %s\n", system);
			System.out.printf("Form ID: %s\n", formId);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			System.out.printf("Time: %tT", cal);
			blankLines();
		}
	}
	
	@Deprecated
	public void sql(String user, String system, String formId, String componentId, long time) {
		if (debugMode) {
			printDateTime();
			System.out.printf("User: %s\n", user);
			System.out.printf("System: %s\n", system);
			System.out.printf("Component ID: %s\n", componentId);
			System.out.printf("Form ID: %s\n", formId);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			System.out.printf("Time: %tT", cal);
			blankLines();
		}
	}
	
	/**
	 * The first newline ends the last printed line and the second leaves one empty line between
	 * entries.
	 */
	private void blankLines() {
		System.out.print("\n\n");
	}
	
	/**
	 * A null exception prints nothing, not even the heading.
	 */
	private void printStackTrace(Throwable exception) {
		if (exception != null) {
			System.out.println("Exception Stack Trace:");
			exception.printStackTrace();
		}
	}
	

	/**
	 * Prints day and month as two digits, the year's last two digits, then 24-hour time, between
	 * ### markers.
	 */
	private void printDateTime() {
		Calendar cal = Calendar.getInstance();
		System.out.printf("### %td/%tm/%ty -- %tT ###\n", cal, cal, cal, cal); 
	}
	
}

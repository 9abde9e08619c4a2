/*
 * Command-line entry point that runs one rule through RuleCommandLineExecutor, taking either
 * key=value arguments or an XML file. Any --help argument prints usage and stops before the
 * executor is built. On failure, main recovers the locale and debug setting itself, prints a
 * localized or plain message to standard error, and rethrows only when debug is on.
 */
package wfr.rules;

import java.util.Locale;

import wfr.exceptions.WebrunException;
import wfr.util.Functions;
import wfr.util.Resources;

public class RuleCommandLine
{
	public static void main(String[] args) throws Exception
	{
		// The match ignores case and may be any argument, so "--HELP" anywhere in the list wins
		// over every other option.
		for ( String argument : args )
		{
			if ( "--help".equalsIgnoreCase(argument) )
			{
				System.out.println(help());
				return;
			}
		}
		
		RuleCommandLineExecutor executor = null;
		try
		{
			executor = new RuleCommandLineExecutor(args);
			executor.run();
		}
		catch ( Exception e )
		{
			String locale = null;
			boolean debug = false;
			
			//tenta pegar o locale e o debug diretamente dos argumentos
			for(String argument : args)
			{
				// Each argument is split at its first '='; arguments with no '=' are skipped, key
				// matching is case-sensitive, blank values are ignored, and a later occurrence
				// overrides an earlier one.
				int posIgual = argument.indexOf("=");
				if ( posIgual < 0 )
				{
					continue;
				}
				String key = argument.substring(0, posIgual);
				String value = argument.substring(posIgual + 1, argument.length());
				
				if ( "--locale".equals(key) && value.trim().length() > 0 )
				{
					locale = value;
				}
				else if ( "--debug".equals(key) && value.trim().length() > 0 )
				{
					debug = Functions.stringToBoolean(value);
				}
			}
			
			// Example: "--locale=" alone leaves locale null, so messages fall back to Locale.US,
			// whose string form is en_US.
			if ( locale == null || locale.trim().length() == 0 )
			{
				locale = Locale.US.toString();
			}
			
			//usa o debug do executor, quando ele chegou a ser criado
			if ( executor != null )
			{
				debug = executor.debug();
			}
			
			handleException(e, locale);
			
			//se debug estiver marcado, a exceção também é repassada adiante
			if ( debug )
			{
				// Rethrowing lets the exception leave main after its message has already been
				// printed to standard error.
				throw e;
			}
		}
	}
	
	/**
	 * Builds the usage text from fixed strings only; it reads no arguments or settings.
	 */
	private static String help()
	{
		StringBuilder help = new StringBuilder();
		
		help.append("There are 2 ways to execute a rule. By arguments or XML file.\n");
		help.append("Some arguments are mandatory: --wfre, --user, --password, --rulename\n");
		help.append("Some arguments are optional: --locale, --xml\n\n");
		
		help.append("OBS.: The rule parameters must be identified by its own name.\n");
		help.append("Example: \"Value1=12\"\n\n");
		
		help.append("When using XML mode, it must contain all mandatory arguments.\n\n");
		
		help.append("============================");
		help.append("\nUSING ARGS:\n");
		help.append("============================");
		help.append("\n\n");
		
		help.append("java RuleCommandLine ");
		help.append("\"--wfre=[WFRE file]\" ");
		help.append("\"--user=[User to logon]\" ");
		help.append("\"--password=[Password to logon]\" ");
		help.append("\"--rulename=[Name of the rule]\"\n\n");
		
		help.append("Example:\n");
		help.append("java RuleCommandLine ");
		help.append("\"--wfre=C:\\Program Files\\Example Vendor\\Maker 2.5\\Webrun 2\\systems\\Movies.wfre\" ");
		help.append("\"--user=master\" ");
		help.append("\"--password=1\" ");
		help.append("\"--rulename=Get Movie\" ");
		help.append("\"Movie Code=5\"\n\n\n");
		
		help.append("============================");
		help.append("\nUSING XML:\n");
		help.append("============================");
		help.append("\n\n");

		help.append("java RuleCommandLine ");
		help.append("\"--xml=[XML file]\"\n\n");
		
		help.append("Example:\n");
		help.append("java RuleCommandLine ");
		help.append("\"--xml=C:\\callrule.xml\"\n\n");
		
		help.append("###########\n");
		help.append("XML content file example:\n\n");
		
		help.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"\n");
		help.append("<CallRule>\n");
		help.append("<Wfre>C:\\Program Files\\Example Vendor\\Maker 2.5\\Webrun 2\\systems\\Movies.wfre</Wfre>\n");
		help.append("<User>master</User>\n");
		help.append("<Password>1</Password>\n");
		help.append("<RuleName>Get Movie</RuleName>\n");
		help.append("<RuleParams>\n");
		help.append("  <Param>\n");
		help.append("    <Name>Movie Code</Name>\n");
		help.append("    <Value>5</Value>\n");
		help.append("  </Param>\n");
		help.append("</RuleParams>\n");
		help.append("</CallRule>\n");
		
		return help.toString();
	}

	/**
	 * WebrunException messages are resolved through Resources for the given locale; any other
	 * exception prints getMessage, which println shows as "null" when the message is absent.
	 */
	private static void handleException(Exception e, String locale)
	{
		String msg;
		
		if ( e instanceof WebrunException )
		{
			Resources res;
			if ( locale != null )
			{
				res = Resources.getInstance(null, locale);
			}
			else
			{
				res = Resources.getInstance(null, Locale.US.toString());
			}
			
			WebrunException we = (WebrunException) e;
			msg = we.getShowMessage(res);
		}
		else
		{
			msg = e.getMessage();
		}

		System.err.println(msg);
	}
}

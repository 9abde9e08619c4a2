/*
 * Runs one rule from the command line. The constructor reads "key=value" arguments and an optional
 * XML file into two case-insensitive maps, checks the mandatory settings and builds the system
 * from the WFRE file. run() then logs on, resolves the rule, turns its named inputs into typed
 * values, executes it inside a transaction, and prints the result or writes it to a file. Keys
 * starting with "--" are settings and all other keys are rule parameters. run() depends on the
 * system that the constructor set up.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class RuleCommandLineExecutor
{
	/**
	 * Settings are keyed case-insensitively, so "--User=x" and "--user=x" fill the same entry.
	 */
	private Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Rule parameter values keyed by input name, ignoring case; a name that is absent here reaches
	 * Variant as a null value.
	 */
	private Map<String, String> ruleParamsValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private WFRSystem system;
	private WFRData data;
	private String locale;
	private boolean debug;

	/**
	 * The order is required: validate checks what load collected, and connect relies on "--wfre"
	 * having passed that check.
	 */
	public RuleCommandLineExecutor(String[] args) throws Exception
	{
		load(args);
		validate();
		connect();
	}

	public void run() throws Exception
	{
		try
		{
			// The session is stored in the field so the outer finally can close it whether the
			// rule succeeds or fails.
			data = system.logon(values.get("--user"), values.get("--password"), null, true, "127.0.0.1", "127.0.0.1");
			// Anything the rule writes to this writer is buffered in memory and never read back.
			WFRRuleClient client = new WFRRuleClient(system, data, new PrintWriter(new StringWriter()), null);
			WFRRule rule = system.getRuleManager().getRuleClass(values.get("--rulename"), client, data.connection(), new WFRFormData(), false);

			Variant result = null;
			Variant[] params = null;
			// Inputs are matched by position: the i-th input name picks its value from
			// ruleParamsValues and the i-th metadata entry supplies its type; a rule with no
			// inputs is executed with params left null.
			String[] paramNames = rule.getInputNames();
			if (paramNames != null && paramNames.length > 0)
			{
				params = new Variant[paramNames.length];
				for (int i = 0; i < paramNames.length; i++)
				{
					String value = ruleParamsValues.get(paramNames[i]);
					WFRRuleType type = rule.getMetaData().get(i);
					params[i] = new Variant(type, value);
				}
			}

			result = Variant.VARIANT_NULL;
			try
			{
				// Execution runs in its own transaction; any exception rolls it back and is
				// rethrown, so the caller sees the failure and nothing is committed.
				data.connection().startTransaction();
				result = rule.execute(params);
				data.connection().commitTransaction();
			}
			catch (Exception e)
			{
				data.connection().rollbackTransaction();
				throw e;
			}

			String output = values.get("--output");
			// A missing or blank "--output" prints the result to standard output with no trailing
			// newline.
			if (output == null || output.trim().length() <= 0)
				System.out.print(result.toString());
			else
			{
				File file = new File(output);
				// Missing parent folders are created only for a new file; an existing file is
				// overwritten from the start.
				if (!file.exists())
				{
					File parent = file.getParentFile();
					if (parent != null)
						parent.mkdirs();
				}
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(file);
					// The text is encoded with Settings.CHARSET, not the platform default.
					fos.write(result.toString().getBytes(Settings.CHARSET));
				}
				finally
				{
					if (fos != null) fos.close();
				}
			}
		}
		finally
		{
			if (data != null) data.close();
		}
	}

	public String getLocale()
	{
		return locale;
	}

	public boolean debug()
	{
		return debug;
	}

	private void load(String[] args) throws Exception
	{
		// XML is read second, so any value it sets replaces the same key given on the command
		// line.
		loadFromArguments(args);
		loadFromXML();
	}

	private void loadFromArguments(String[] args) throws Exception
	{
		for (String arg : args)
		{
			// Splits at the first "=": "--user=admin" gives key "--user" and value "admin", and
			// "a=b=c" gives key "a" and value "b=c". An argument without "=" makes indexOf return
			// -1, and substring then throws.
			int index = arg.indexOf("=");
			String key = arg.substring(0, index);
			String value = arg.substring(index + 1, arg.length());
			if (key.startsWith("--"))
				values.put(key, value);
			else
				ruleParamsValues.put(key, value);
		}
	}

	private void loadFromXML() throws Exception
	{
		if (!values.containsKey("--xml"))
			return;
		Element root = Functions.parseXML(values.get("--xml").trim(), null, false).getRootElement();
		// These four keys are always overwritten; a missing element stores null, which validate
		// then reports as absent.
		values.put("--wfre", root.getChildTextTrim("Wfre"));
		values.put("--user", root.getChildTextTrim("User"));
		values.put("--password", root.getChildTextTrim("Password"));
		values.put("--rulename", root.getChildTextTrim("RuleName"));

		// Locale and Output replace earlier values only when their elements are present.
		Element locale = root.getChild("Locale");
		if (locale != null) values.put("--locale", locale.getTextTrim());
		Element output = root.getChild("Output");
		if (output != null) values.put("--output", output.getTextTrim());

		Element params = root.getChild("RuleParams");
		if (params != null)
		{
			List<Element> children = params.getChildren("Param");
			for (Element param : children)
			{
				if (param == null) continue;
				String name = param.getChildTextTrim("Name");
				// Params without a name are skipped; a missing Value element stores null.
				if (name == null || name.length() <= 0) continue;
				String value = param.getChildTextTrim("Value");
				ruleParamsValues.put(name, value);
			}
		}
	}

	private void validate() throws Exception
	{
		boolean ok = true;
		String[] params = { "--wfre", "--user", "--password", "--rulename" };
		StringBuilder sb = new StringBuilder();
		sb.append("The following mandatory parameter(s) was(were) not found:");
		for (String p : params)
		{
			// An absent key, a null value and a whitespace-only value are all treated as missing,
			// and every missing name is collected before one exception is thrown.
			if (!values.containsKey(p) || values.get(p) == null || values.get(p).trim().length() == 0)
			{
				sb.append("\n").append(p);
				ok = false;
			}
		}
		if (!ok)
		{
			sb.append("\n\n");
			sb.append("===========================");
			sb.append("\nUse --help for more informations.\n");
			sb.append("===========================");
			throw new Exception(sb.toString());
		}
	}

	private void connect() throws Exception
	{
		File file = new File(values.get("--wfre"));
		if (!file.exists())
		{
			throw new Exception("WFRE File \"" + values.get("--wfre") + "\" does not exist.");
		}
		// "--debug" is optional; its value goes through Functions.stringToBoolean and also
		// switches the global Logger debug flag.
		debug = Functions.stringToBoolean(values.get("--debug"));
		Logger.debugMode = debug;
		WFREFile wfre = new WFREFile(file);
		wfre.setParameter("CommandLineSystem", "true");

		// The canonical working directory becomes the context, and the class and source folders
		// are placed below it; the system is created only after these are set.
		String context = new File(".").getCanonicalPath();
		WFRConfig.setContext(context);
		Functions.setClassFolder(context + "/classes");
		Functions.setSourceFolder(context + "/src");
		this.system = WFRSystem.getInstance(wfre);
	}
}

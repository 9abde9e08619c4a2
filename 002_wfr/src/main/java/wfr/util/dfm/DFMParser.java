/*
 * Parses nested "object [Name:] Type" blocks of "key = value" lines, each closed by "end", into a
 * tree of DFMObject nodes. A one-character cursor (idx, c, eof) walks the text: getNext advances
 * it, getBlanks skips white space and getToken gathers a run of characters that match a
 * one-character pattern. getValue branches on the first character of a value, and every value is
 * stored as a string. load resets the cursor and replaces the tree, so one parser handles one text
 * at a time.
 */
package wfr.util.dfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DFMParser
{

	public class DFMParserException extends Exception
	{

		private static final long serialVersionUID = 1027037629572429838L;

		public DFMParserException(String message)
		{
			super(message);
		}
	}

	/**
	 * The object's name is stored as the "Name" property, so it also appears among the properties.
	 * level is the nesting depth, with the root at 0.
	 */
	public class DFMObject
	{
		private String type = "";
		private DFMObject parent = null;
		private int level = 0;
		protected List<DFMObject> objects = new ArrayList<DFMObject>();
		protected Map<String,String> properties = new HashMap<String,String>();
		
		/**
		 * A node at level 1 puts "object" two spaces in and its properties four. Properties come
		 * out in HashMap order, not source order.
		 */
		public String toString() {
			
			StringBuilder sbSpace = new StringBuilder();
			StringBuilder sbSpace1 = new StringBuilder();
			for (int i = 0; i < level * 2; i++) {
				sbSpace.append(" ");
			}
			for (int i = 0; i < (level + 1) * 2; i++) {
				sbSpace1.append(" ");
			}			
			StringBuilder sb = new StringBuilder();
			sb.append(sbSpace).append("object ");
			String name = properties.get("Name");
			if (name!=null) {
				sb.append(name).append(": ");
			}
			sb.append(type + "\n");
			for (String key : properties.keySet()) {
				String value = properties.get(key);
				sb.append(sbSpace1).append(key).append(" = ").append(value).append("\n");
			}
			for (DFMObject child:objects) {
				sb.append(child.toString()).append("\n");
			}
			sb.append(sbSpace).append("end");
			return sb.toString();
		}
		
		
		

		public int getLevel()
		{
			return level;
		}

		public DFMObject getParent()
		{
			return parent;
		}

		public String getProperty(String key) {
			return properties.get(key);
		}
		
	}
	
	private static final String exprIdentifier = "[a-zA-Z0-9_]";
	/**
	 * Each pattern matches one character and getToken applies it repeatedly. Because '.' is
	 * allowed in keys, Font.Size reads as one key; exprDigits also accepts '.', so 1.5 and -3 are
	 * read whole.
	 */
	private static final String exprPropertyIdentifier = "[a-zA-Z0-9_\\.]";
	private static final String exprSetValue = "[a-zA-Z0-9_,\\s]";
	private static final String exprDigits = "[-0-9\\.\\-]";
	private static final String exprHexDigits = "[0-9A-F]";
	private static final String exprColon = ":";
	private static final String exprEqual = "=";
	private static final String exprBlankReturns = "\\s";
	
	/**
	 * Cursor state: c is the single character at idx in text. Once eof is set, c keeps the last
	 * character, so every loop must also test eof.
	 */
	private boolean eof = false;
	private DFMObject dfm;
	private int idx = 0;
	private String c = "";
	private String text = "";

	private void getBlanks()
	{
		while (c.matches(exprBlankReturns) && !eof)
		{
			getNext();
		}
	}

	private void getNext()
	{
		if (++idx < text.length())
		{
			c = text.substring(idx, idx + 1);
		}
		else
		{
			eof = true;
		}
	}

	/**
	 * Returns null when the first character fits no case, and that null is then stored as the
	 * property value. Examples: [a, b] gives "a, b", (1 2) gives "1,2" and {0A 1B} gives "0A1B".
	 * The trailing getNext calls step past the closing bracket.
	 */
	private String getValue()
	{
		String rv = null;

		getBlanks();
		if (c.matches("[a-zA-Z]"))
		{
			rv = getToken(exprPropertyIdentifier);
		}
		else if (c.matches("[0-9\\-]"))
		{
			rv = getToken(exprDigits);
		}
		else if (c.matches("['#]"))
		{
			rv = getString(false);
		}
		else if (c.equals("["))
		{
			getNext();
			rv = getToken(exprSetValue);
			getNext();
		}
		else if (c.equals("("))
		{
			getNext();
			getBlanks();
			if (c.matches("['#]"))
			{
				rv = getString(true);
			}
			else
			{
				rv = getIntegers();
			}
			getNext();
		}
		else if (c.equals("{"))
		{
			getNext();
			rv = "";
			while (!c.equals("}") && !eof)
			{
				getBlanks();
				String hex = getToken(exprHexDigits);
				// A non-hex character before '}' gives an empty token; without this break the loop
				// would never advance.
				if (hex.isEmpty())
				{
					break;
				}
				rv += hex;
			}
			getNext();
		}
		return rv;
	}

	private void parseObject(DFMObject dfmObject) throws DFMParserException
	{
		String firstIdentifier = getToken(exprIdentifier);
		// getToken returns ":" or "" and uses up only a matching colon. So "object Main: Window"
		// sets Name and type, while "object Window" sets only the type.
		if (getToken(exprColon).equals(exprColon))
		{
			dfmObject.properties.put("Name", firstIdentifier);
			dfmObject.type = getToken(exprIdentifier);
		} else {
			dfmObject.type = firstIdentifier;
		}
		String key = null, value = null;
		do {
			key = getToken(exprPropertyIdentifier);
			if (key.equals("object")) {
				DFMObject child = new DFMObject();
				child.parent = dfmObject;
				child.level = dfmObject.level + 1;
				dfmObject.objects.add(child);
				// The child's recursive call consumes its own "end", so this loop continues with
				// the parent's next key.
				parseObject(child);						
			}
			else if (key.equals("end")) {
				break;
			}
			else if (getToken(exprEqual).equals(exprEqual))
			{
				value = getValue();
				dfmObject.properties.put(key, value);
			}
			else
			{
				throw new DFMParserException("Equal expected at position " + String.valueOf(idx));
			}
		} while (!eof);
	}

	/**
	 * Called with c on the opening quote. A doubled quote gives one quote, so 'it''s' yields it's,
	 * and c is left just after the closing quote.
	 */
	private String getQuotedString()
	{
		StringBuilder sb = new StringBuilder();

		getNext();
		while (!eof)
		{
			if (c.equals("'"))
			{
				getNext();
				if (eof || !c.equals("'"))
				{
					break;
				}
			}
			sb.append(c);
			getNext();
		}
		return sb.toString();
	}

	private String getEscapedChar()
	{
		getNext();
		// Steps past '#' and turns the following number into a character, e.g. #13 gives a
		// carriage return.
		return String.valueOf((char) Integer.parseInt(getToken(exprDigits)));
	}

	private String getString(boolean isArray)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = false;

		// In arrays, items not joined by '+' are separated by line breaks
		while (c.matches("['#]") && !eof)
		{
			// Adjacent parts such as 'ab'#13'cd' join directly outside arrays. Inside parentheses,
			// ('a' 'b') gives a CRLF between a and b, while a '+' resets first, so ('a' + 'b')
			// gives "ab".
			if (isArray && first)
			{
				sb.append("\r\n");
			}
			first = true;

			if (c.equals("'"))
			{
				sb.append(getQuotedString());
			}
			else if (c.equals("#"))
			{
				sb.append(getEscapedChar());
			}
			getBlanks();
			if (c.equals("+"))
			{
				first = false;
				getNext();
				getBlanks();
			}
		}
		return sb.toString();
	}

	/**
	 * Joins signed numbers with commas, e.g. (1 -2 3) gives "1,-2,3". It stops at ')' and gives ""
	 * for an empty list.
	 */
	private String getIntegers()
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;

		while (c.matches("-|\\d") && !eof)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(",");
			}
			sb.append(getToken(exprDigits));
			getBlanks();
		}
		return sb.toString();
	}

	/**
	 * Skips leading blanks first. If the next character doesn't match, it returns "" and leaves
	 * the cursor there.
	 */
	private String getToken(String exp)
	{
		getBlanks();
		StringBuilder sb = new StringBuilder();
		while (c.matches(exp) && !eof)
		{
			sb.append(c);
			getNext();
		}
		return sb.toString();
	}
	
	private void parse() throws DFMParserException {
		eof = false;
		dfm = new DFMObject();
		idx = 0;
		// An empty text makes substring throw StringIndexOutOfBoundsException. A first word other
		// than "object" raises DFMParserException.
		c = text.substring(idx, idx + 1);
		getBlanks();
		String keyword = getToken(exprIdentifier);
		if (!keyword.equals("object"))
		{
			throw new DFMParserException("Expecting object, found " + keyword);
		}
		parseObject(dfm);
	}

	public DFMParser(String source) throws DFMParserException
	{
		super();
		load(source);
	}
	
	/**
	 * Until load is called, getRoot returns null and toString throws NullPointerException.
	 */
	public DFMParser() {
		
	}
	
	public void load(String source) throws DFMParserException {
		text = source;
		parse();
	}
	
	public String toString() {
		return dfm.toString();
	}
	
	public DFMObject getRoot() {
		return dfm;
	}

}

package wfr.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tables a SQL statement names: the one after each FROM, JOIN, INTO or UPDATE, and after
 * FROM also every further table of a comma list (FROM A a, B AS b). Subqueries are searched
 * too; comments, '...' literals and a FROM inside a function call are skipped. Each table comes
 * once (case ignored), as written and in order of appearance.
 */
public class TableNameParser {

	private static final Pattern TOKEN = Pattern.compile("--[^\\n]*|/\\*.*?\\*/|'(?:[^']|'')*'|[(),]|[^\\s(),']+", Pattern.DOTALL);
	private static final List<String> KEYWORDS = List.of("FROM", "JOIN", "INTO", "UPDATE");

	private final Map<String, String> tables = new LinkedHashMap<String, String>();

	public TableNameParser(String sql) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(sql);
		while (m.find()) {
			String token = m.group();
			if (!token.startsWith("--") && !token.startsWith("/*")) {
				tokens.add(token);
			}
		}
		// selects.peek(): a SELECT or DELETE stands at the current bracket depth, so a FROM there
		// names tables; without one it belongs to a function, as in EXTRACT(YEAR FROM d)
		Deque<Boolean> selects = new ArrayDeque<Boolean>();
		selects.push(false);
		for (int i = 0; i < tokens.size(); i++) {
			String keyword = tokens.get(i).toUpperCase();
			if (keyword.equals("(")) {
				selects.push(false);
			} else if (keyword.equals(")") && selects.size() > 1) {
				selects.pop();
			} else if (keyword.equals("SELECT") || keyword.equals("DELETE")) {
				selects.pop();
				selects.push(true);
			}
			if (!KEYWORDS.contains(keyword) || (keyword.equals("FROM") && !selects.peek())) {
				continue;
			}
			int j = i + 1;
			while (j < tokens.size() && isName(tokens.get(j))) {
				tables.putIfAbsent(tokens.get(j).toUpperCase(), tokens.get(j));
				if (!keyword.equals("FROM")) {
					break;
				}
				// after the table: an optional alias (with or without AS), then "," for one more
				int k = j + 1;
				if (k < tokens.size() && tokens.get(k).equalsIgnoreCase("AS")) {
					k++;
				}
				if (k < tokens.size() && isName(tokens.get(k)) && k + 1 < tokens.size() && tokens.get(k + 1).equals(",")) {
					k++;
				}
				if (k >= tokens.size() || !tokens.get(k).equals(",")) {
					break;
				}
				j = k + 1;
			}
		}
	}

	private static boolean isName(String token) {
		return !token.equals("(") && !token.equals(")") && !token.equals(",") && !token.startsWith("'")
				&& !token.equalsIgnoreCase("SELECT");
	}

	public Collection<String> tables() {
		return tables.values();
	}
}

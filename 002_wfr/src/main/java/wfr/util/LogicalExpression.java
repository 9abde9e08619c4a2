package wfr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A condition as written in component actions and grid expressions, for example
 * A<>1 & B="x" | C IS NULL. Field names are the words outside "..." and '...' literals that are
 * neither numbers nor IS, NULL, TRUE, FALSE (any case). variableNames() lists them once each,
 * in order of first appearance: [A, B, C] for the example.
 */
public class LogicalExpression {

	private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"?|'[^']*'?|[\\p{L}_][\\p{L}\\p{N}_.]*|\\p{N}[\\p{L}\\p{N}_.]*");
	private static final List<String> KEYWORDS = List.of("IS", "NULL", "TRUE", "FALSE");

	private final String[] variables;

	public LogicalExpression(String expression) {
		List<String> names = new ArrayList<String>();
		Matcher m = TOKEN.matcher(expression);
		while (m.find()) {
			String token = m.group();
			if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
				if (!KEYWORDS.contains(token.toUpperCase()) && !names.contains(token)) {
					names.add(token);
				}
			}
		}
		variables = names.toArray(new String[0]);
	}

	public String[] variableNames() {
		return variables;
	}
}

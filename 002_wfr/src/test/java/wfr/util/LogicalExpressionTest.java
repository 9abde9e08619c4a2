/*
 * Checks that variableNames lists each field once, in order of first use, skipping quoted text,
 * numbers and keywords such as IS NULL and true.
 */
package wfr.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LogicalExpressionTest {

	@Test
	public void listsFieldNamesOnceOutsideLiteralsAndKeywords() {
		LogicalExpression exp = new LogicalExpression("CLI_COD!=1 & NOME=\"ANA MARIA\" | DATA IS NULL & CLI_COD='X' | true");
		assertArrayEquals(new String[] { "CLI_COD", "NOME", "DATA" }, exp.variableNames());
	}
}

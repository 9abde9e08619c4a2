/*
 * Tests two rule helpers with a minimal rule subclass that holds one variable and whose run
 * returns the null variant.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rule helpers on plain values, without a loaded system. */
public class WFRRuleTest {

	private static class OneVariableRule extends WFRRule {
		OneVariableRule(String value) {
			// Fills the protected name and value arrays directly, so <%=price%> can be resolved
			// without a loaded system.
			variableNames = new String[] { "price" };
			currentVariables = new Variant[] { new Variant(value) };
		}

		@Override
		public Variant run(Variant... _inputs) throws Exception {
			return Variant.VARIANT_NULL;
		}
	}

	@Test
	public void javaContentKeepsADollarSignOfAValue() throws Exception {
		WFRRule rule = new OneVariableRule("US$ 5");
		// The value goes in as plain text, so the dollar sign in US$ 5 comes out unchanged.
		assertEquals("total: US$ 5", rule.parseJavaContent(rule, "total: <%=price%>"));
	}

	@Test
	public void doubleVariantGoesToANumberParameter() throws Exception {
		// toObject asked for a Number returns the stored double, boxed as 1.5.
		assertEquals(1.5, new Variant(1.5).toObject(Number.class));
	}
}

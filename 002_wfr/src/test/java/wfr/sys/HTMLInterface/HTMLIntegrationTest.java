/*
 * Checks two parsers of integration event text: the event script built from a $-separated
 * description, and the quoting of an event parameter.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTMLIntegrationTest {

	@Test
	public void emptyFlowParamsFollowedByMoreFieldsStillCloseTheFlowName() throws Exception {
		// In b1$Ao clicar$F$$x the empty parameter field is followed by another field, yet the
		// flow call still closes right after 'F' with no parameters.
		assertEquals("document.getElementById('b1').addEventListener('click', function() { parent.ebfFlowExecute('F'); });",
				HTMLIntegration.getEventScript("b1$Ao clicar$F$$x"));
	}

	@Test
	public void paramWithOnlyAnOpeningQuoteIsKept() throws Exception {
		// A parameter with only an opening quote gets a closing quote added: "abc becomes "abc".
		assertEquals("\"abc\"", HTMLIntegration.parseEventParams("\"abc"));
	}
}

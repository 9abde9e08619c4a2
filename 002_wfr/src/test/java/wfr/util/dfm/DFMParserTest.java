/*
 * Feeds DFMParser form text in Delphi's layout and checks the property values it reads from the
 * root object.
 */
package wfr.util.dfm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Form files as Delphi writes them, read by the parser. */
public class DFMParserTest {

	@Test
	public void doubledQuoteIsAnApostrophe() throws Exception {
		// A doubled quote inside a quoted string reads as one apostrophe. A parenthesised list of
		// strings becomes one value, its items joined by CRLF.
		DFMParser parser = new DFMParser("object F: TForm\n  Caption = 'Joe''s report'\n  Lines = (\n    'it''s'\n    'two')\nend\n");
		assertEquals("Joe's report", parser.getRoot().getProperty("Caption"));
		assertEquals("it's\r\ntwo", parser.getRoot().getProperty("Lines"));
	}

	@Test(timeout = 5000)
	public void truncatedFileEndsTheParse() throws Exception {
		// Both inputs end inside a value. The timeout catches a parse that never ends, and the
		// text read so far is expected as the value, with number items joined by commas.
		assertEquals("Repo", new DFMParser("object F: TForm\n  Caption = 'Repo").getRoot().getProperty("Caption"));
		assertEquals("1,2", new DFMParser("object F: TForm\n  Sizes = (1 2").getRoot().getProperty("Sizes"));
	}
}

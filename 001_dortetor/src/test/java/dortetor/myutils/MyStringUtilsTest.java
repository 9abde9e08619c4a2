/*
 * Checks how getStringType classifies search text: digits only, letters only (Cyrillic included),
 * and a mix of both.
 */
package dortetor.myutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dortetor.businessobjects.STRING_CONTENT_TYPE;

public class MyStringUtilsTest {

	@Test
	public void searchTextKindFollowsFirstCharacterUntilItChanges() {
		assertEquals(STRING_CONTENT_TYPE.NUMERIC, MyStringUtils.getStringType("3800"));
		assertEquals(STRING_CONTENT_TYPE.ALPHA, MyStringUtils.getStringType("Аспирин"));
		assertEquals(STRING_CONTENT_TYPE.ALPHA_NUMERIC, MyStringUtils.getStringType("B12"));
		// Mixed text counts as alpha-numeric whichever kind comes first.
		assertEquals(STRING_CONTENT_TYPE.ALPHA_NUMERIC, MyStringUtils.getStringType("12B"));
	}
}

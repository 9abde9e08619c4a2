/*
 * Checks that setting a data type's format mask again to the same value leaves its size unchanged.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

public class WFRDataTypeTest {

	@Test
	public void settingTheSameMaskAgainKeepsTheSize() throws Exception {
		WFRDataType type = new WFRDataType(1, "TEXTO", null, "00000-000;0", null);
		type.setSQLType(Types.VARCHAR, 0, 0, 8, null);
		// The size is 9 although the SQL length given is 8.
		assertEquals(9, type.getSize());
		type.setFormatMask("00000-000;0");
		assertEquals(9, type.getSize());
	}
}

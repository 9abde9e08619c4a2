/*
 * Round-trips a Criteria holding one item through Java object serialization and checks that the
 * item's value comes back.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CriteriaTest {

	@Test
	public void aCriteriaWithItemsSurvivesSerialization() throws Exception {
		Criteria criteria = new Criteria();
		// The value is a Long, so the value read back must equal 7L; an Integer 7 would not be
		// equal to it.
		criteria.addItem("ID", 7L);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(criteria);
		out.close();
		Criteria read = (Criteria) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(7L, read.getItem("ID").value);
	}
}

/*
 * Runs scripts through JSMin from bytes to bytes, checks the exact UTF-8 output, and checks that
 * an invalid script throws without writing any output.
 */
package wfr.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JSMinTest {

	/**
	 * UTF-8 is used on both sides, so non-ASCII text in string literals can be compared byte for
	 * byte.
	 */
	private static byte[] minify(String script) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JSMin(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), out).jsmin();
		return out.toByteArray();
	}

	@Test
	public void dropsCommentsAndSpaceKeepsNamesAndTextBytes() throws Exception {
		byte[] result = minify("// comment\nvar  label = 'ação' ; /* block */\nfunction  add(first, second) {\n  return first + +second;\n}\n");
		// Comments and extra spaces are dropped and single quotes become double. The space in +
		// +second stays so the two plus signs are not read as ++, and a ; is added after the
		// closing brace.
		assertArrayEquals("var label=\"ação\";function add(first,second){return first+ +second};".getBytes(StandardCharsets.UTF_8), result);
	}

	@Test
	public void invalidScriptThrowsAndWritesNothing() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// var = ; is invalid, so jsmin throws IllegalArgumentException before writing a single
			// byte and out stays empty.
			new JSMin(new ByteArrayInputStream("var = ;".getBytes(StandardCharsets.UTF_8)), out).jsmin();
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(0, out.size());
		}
	}
}

/*
 * Checks what BinaryData.rollBack does to a file that setBytes wrote under the files folder, with
 * the false flag and without it.
 */
package wfr.sys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import wfr.util.WFRConfig;

public class BinaryDataTest {

	@Test
	public void rollBackKeepsTheStoredFileOnlyAfterACommit() throws Exception {
		File dir = Files.createTempDirectory("files").toFile();
		// filesDir is static and private, so reflection points it at a temp folder where the test
		// can look for the stored files.
		Field filesDir = WFRConfig.class.getDeclaredField("filesDir");
		filesDir.setAccessible(true);
		filesDir.set(null, dir.getPath());
		BinaryData data = new BinaryData();

		data.setBytes("img@1", new byte[] { 1 }, false);
		File committed = new File(dir, data.getObject("img@1").toString());
		// Rolling back with false after a setBytes with false keeps the file on disk, but the
		// entry no longer reports stored bytes.
		data.rollBack("img@1", false);
		assertTrue(committed.exists());
		assertFalse(data.existsBytes("img@1"));

		data.setBytes("img@1", new byte[] { 2 }, false);
		File cancelled = new File(dir, data.getObject("img@1").toString());
		// The one-argument rollBack deletes the file the second setBytes wrote.
		data.rollBack("img@1");
		assertFalse(cancelled.exists());
	}
}

package wfr.util;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Joins files of one folder into one file of that folder, byte for byte in list order, with a
 * line break after each file (a last line comment cannot swallow the next file). The target is
 * written only after every file was read, so a missing file leaves no partial target.
 */
public class MergeFiles {

	public static void merge(String dir, List<?> fileNames, String target) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (Object name : fileNames) {
			all.write(Files.readAllBytes(Paths.get(dir, name.toString())));
			all.write('\n');
		}
		Files.write(Paths.get(dir, target), all.toByteArray());
	}
}

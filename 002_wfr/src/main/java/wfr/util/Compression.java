package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class used to compress and extract GZip files
 * 
 */
public class Compression {

	/**
	 * Compress a file
	 * 
	 * @param file - file to be compress
	 * @param compressedFile - compressed file
	 * 
	 * @throws IOException
	 */
	public static void gzipCompress(File file, File compressedFile) throws IOException {

		FileInputStream in = null;
		GZIPOutputStream out = null;
		try {

			// The target is truncated before the input is opened, so a missing input still
			// replaces the target's old content.
			FileOutputStream fos = new FileOutputStream(compressedFile);
			out = new GZIPOutputStream(fos);
			in = new FileInputStream(file);

			byte buffer[] = new byte[1024];
			int lido;

			// The loop ends when read returns -1 at end of stream.
			while ((lido = in.read(buffer)) > 0) {
				out.write(buffer, 0, lido);
			}

		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				// finish writes the GZIP trailer before the underlying stream is closed.
				out.finish();
				out.close();
			}
		}
	}

	/**
	 * Uncompress a file
	 * 
	 * @param compressedFile - file to be uncompress
	 * @param destination - uncompressed file
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void gzipExtract(File compressedFile, File destination) throws FileNotFoundException, IOException {

		GZIPInputStream in = null;
		FileInputStream fis = null;
		FileOutputStream out = null;

		try {
			fis = new FileInputStream(compressedFile);
			in = new GZIPInputStream(fis);
			out = new FileOutputStream(destination);

			byte buffer[] = new byte[1024];
			int lido;

			// Transfere bytes do arquivo compactado GZIP para o arquivo
			// extraído
			while ((lido = in.read(buffer)) > 0) {
				// The output is written as raw bytes, so the extracted file matches the original
				// byte for byte.
				out.write(buffer, 0, lido);
			}
		} finally {
			if (in != null)
				in.close();
			else if (fis != null)
				fis.close();
			if (out != null)
				out.close();
		}
	}
}

/*
 * Represents an image by its code and maps it to a file path under the configured directory, built
 * from the system code and image code. When the system is a WFRDBSystem, creation copies the image
 * bytes from FR_IMAGEM into that file if it is absent; a GUID can first be resolved to the code.
 * The stored hash code is that of the File object, taken only when the file exists, and stays 0
 * otherwise.
 */
package wfr.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class WFRImage implements Serializable {

	private static final long serialVersionUID = 1565941894096126233L;
	private int code;
	private String sysCode = "", mainImage = "";
	private int hashCode;
	private static final String IMAGE_FOLDER = "images/images_{0}";
	private static final String IMAGE_PATH = "images/images_{0}/IMG_{1}.gif";

/** 
 * Cria uma instância de WFRImage.
 * @param _code int Código da imagem
 */

	public WFRImage (int _code) {
		code = _code;
	}

/** 
 * Cria uma instância de WFRImage.
 * @param sys WFRSystem Sistema
 * @param con DBConnection Conexão com o banco de dados
 * @param imgCode String Código da imagem
 * @throws Exception exceção
 * @throws java.lang.Exception
 */
	public WFRImage(/*1*/WFRSystem sys,
									/*2*/DBConnection con,
									/*3*/String imgCode)
	throws Exception {

		java.sql.ResultSet rs = null;

		try {

			rs = con.getResultSetParameterized ("SELECT IMG_CODIGO FROM FR_IMAGEM WHERE IMG_GUID = ?", imgCode);

			// If no row matches the GUID, create never runs: code stays 0 and the system code and
			// image path stay empty.
			if (rs.next()) create (sys, con, rs.getInt("IMG_CODIGO"));

		} finally {
			DBConnection.close(rs);
		}
	}

	public WFRImage (/*1*/WFRSystem sys,
									/*2*/DBConnection con,
									/*3*/int imgCode)
	throws Exception {

		create (sys, con, imgCode);

	}

	public static String getImageFolder(String systemCode) {
		return Functions.formatMessage (IMAGE_FOLDER, systemCode);
	}

	public static String getImagePath(String systemCode, String imageCode) {
		return Functions.formatMessage (IMAGE_PATH, systemCode, imageCode);
	}

	private void create(WFRSystem sys, DBConnection con, int imgCode)
	throws Exception {

				code = imgCode;
				sysCode = sys.getCode();
				// Uses the same pattern as getImagePath, so this path matches what callers build
				// from the system and image codes.
				mainImage = Functions.formatMessage (IMAGE_PATH, sysCode, code);

				if (sys instanceof WFRDBSystem) writeFile(con);

				File f = new File (WFRConfig.dir() + "/" + mainImage);

				if (f.exists())
					hashCode = f.hashCode();

	}

	public int getImageHashCode() {
		return getImageHashCode (false);
	}

	public int getImageHashCode(boolean abs) {
		// abs gives a non-negative value, except for Integer.MIN_VALUE, which Math.abs returns
		// unchanged.
		if (abs) return Math.abs(hashCode);
		return hashCode;
	}

	public int getCode() {
		return code;
	}

	public String getSystem() {
		return sysCode;
	}

	private void writeFile(DBConnection db)
	throws Exception {

		byte b[];
		java.io.OutputStream os;

		File f = new File (WFRConfig.dir() + "/" + mainImage);

		// An existing file is reused without touching the database, and code 0 never triggers a
		// query.
		if (!f.exists() && code != 0) {

			f.getParentFile().mkdirs();

			java.sql.ResultSet rs = null;

			try {

				rs = db.getResultSetParameterized("SELECT IMG_IMAGEM FROM FR_IMAGEM WHERE IMG_CODIGO = ?", code);

				if (rs.next()) {

					os = new FileOutputStream (f);

					try {

						b = rs.getBytes("IMG_IMAGEM");

						os.write (b, 0, b.length);

					} catch (Exception e) {

						// On a failed write the partial file is closed and deleted before
						// rethrowing, so a later creation downloads it again instead of reusing a
						// broken file.
						os.close();
						f.delete();
						throw e;

					} finally {

						if (os != null) os.close();

					}

				}

			} finally {
				DBConnection.close(rs);
			}
		}
	}

	public String getMainImage() {
		return mainImage;
	}

	public String toString() {
		return mainImage;
	}

}

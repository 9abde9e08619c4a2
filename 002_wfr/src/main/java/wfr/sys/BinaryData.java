/*
 * Keeps, per string key, either raw bytes in a Bytes holder or the name of a file under the
 * configured files directory, and moves these values between result-set fields, byte arrays and
 * files. setBytes chooses the storage: strings are stored as given, binary content stays in
 * memory, and other content is written to a newly named file whose name is stored instead.
 * getObject and getBytes read values back, and updateResultSet writes them to a column. rollBack
 * drops a key and can delete its file. The only state is the key map.
 */
package wfr.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class BinaryData implements Serializable {
	/**
	 * Values are Bytes holders, file names as Strings, or null when non-binary content was
	 * missing.
	 */
	private HashMap<String, Object> bts = new HashMap<String, Object>();
	
	private static final long serialVersionUID = -2754695841279692639L;

	public void setBytesFromResultSet(String strFileKey, final ResultSet rs, final String strField) throws Exception {
		// Binary columns keep their bytes in memory; other columns yield a string, which setBytes
		// stores as a file name.
		if (WFRData.isBinary(rs, strField)) {
			setBytes(strFileKey, rs.getBytes(strField), true);
		} else {
			setBytes(strFileKey, rs.getString(strField), false);
		}
	}	
	
	public void setBytes(String strFileKey, final Object objFileContent, final ResultSet rs, final String strField) throws Exception {
			setBytes(strFileKey, objFileContent, WFRData.isBinary(rs, strField));
	}
	
	public void rollBack(String strFileKey) throws Exception  {
		rollBack(strFileKey, true);
	}

	/** Forgets the key; its stored file is deleted only when deleteFile is set (not after a commit). */
	public void rollBack(String strFileKey, boolean deleteFile) throws Exception  {
		 Object objPath;
		 
		 // Only String entries name a file on disk. When deleteFile is false, getObject is not
		 // called at all.
		 if (deleteFile && (objPath = getObject(strFileKey)) != null) {
			 if (objPath instanceof String) {
				 (new File((WFRConfig.filesDir() + File.separator + objPath.toString()))).delete();
			 }
		 }

		 // The key is removed whether or not a file was deleted.
		 removeBytes(strFileKey);
	}
	
	public static String generateFile(byte[] baData, String strFileExt) throws Exception {
		// Null data becomes an empty file, so a name is still returned.
		if (baData == null) {
			baData = new byte[0];
		}	
		
		// The name joins a random GUID and the MD5 of the content, upper-cased, and adds the
		// extension only when it is non-empty.
		final String strFileName = ((new RandomGUID()).toString() + a.a("") + Functions.MD5AsString(baData)).toUpperCase() + (((strFileExt.length() > 0) ? (a.a("") + strFileExt) : ""));
		final File fFile = new File(WFRConfig.filesDir() + File.separator + strFileName);
		Functions.saveBytesToFile(baData, fFile);		
		
		return strFileName;
	}
	
	public boolean existsBytes(String strFileKey) {
		return bts.containsKey(strFileKey);
	}

	public static String generateFullFile(byte[] baData, String strFileExt) throws Exception {
		return WFRConfig.filesDir() + File.separator + generateFile(baData, strFileExt);
	}
	
	public Object getObject(String strFileKey) {
		Object objContent;

		// Bytes holders are unwrapped so callers get a byte[]; file names come back as Strings.
		if ((objContent = bts.get(strFileKey)) != null) {
			if (objContent instanceof Bytes) {
				return	((Bytes) objContent).getBytes();
			} else {
				return objContent;
			}
		}
		return null;
	}
	
	public void setBytes(String strFileKey, final Object objFileContent, final boolean blnBinary) throws Exception {
		final byte[] baData;
		File fFile;
		InputStream in;
		String strFileExt = "";
		String strFileName;
		
		// A String is taken as an existing file name and stored without touching disk.
		if (objFileContent instanceof String) {
			bts.put(strFileKey, objFileContent);
		} else {
			
			if (objFileContent == null) {
				baData = null;
			} else if (objFileContent instanceof byte[]) {
				baData = (byte[]) objFileContent;				
				
			} else if (objFileContent instanceof File) {
				fFile = (File) objFileContent;
				strFileExt = Functions.getFileExtension(fFile);
				
				// A missing file gives null data rather than an error.
				if (fFile.exists()) {
					in = new FileInputStream(fFile);
					baData = new byte[in.available()];
					in.read(baData);
					in.close();
				} else {
					baData = null;
				}
			} else {
				baData = null;
			}
			
			// Binary mode keeps the content in memory even when it is null; otherwise a file is
			// written only for non-null data, and the key maps to null when there is none.
			if (blnBinary) {
				bts.put(strFileKey, new Bytes(baData));
			} else {
				strFileName = null;
				if (baData != null) {
					strFileName = generateFile(baData, strFileExt);
				}
				bts.put(strFileKey, strFileName);
			}
		}
	}
	
	public void updateResultSet(String strFileKey, ResultSet rs, String strField) throws Exception {
		final Object objValue;
		
		// Null writes SQL NULL, a byte[] from a Bytes entry is written as bytes, and anything else
		// is a file name written as text.
		if ((objValue = getObject(strFileKey)) == null) {
			rs.updateNull(strField);
		} else {
			if (objValue instanceof byte[]) {
				rs.updateBytes(strField, (byte[]) objValue);
			} else {
				rs.updateString(strField, objValue.toString());
			}
		}
	}	
	
	public byte[] getBytes(String strFileKey) {
		Object objPath;
		FileInputStream in;
		byte[] baData;
		File fFile;
		
		if ((objPath = bts.get(strFileKey)) != null) {
			if (objPath instanceof Bytes) {
				return	((Bytes) objPath).getBytes();
			} else {
				// A String entry is a file name resolved against the files directory.
				fFile = new File(WFRConfig.filesDir() + File.separator + objPath.toString());
			}
			
			if (fFile.exists()) {
				try {
					in = new FileInputStream(fFile);
					baData = new byte[in.available()];
					in.read(baData);
					in.close();
					return baData;
				} catch (Exception ex) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	public void removeBytes(String strFileKey) {
		bts.remove(strFileKey);
	}
}

/*
 * Runs one fingerprint capture when the applet starts and passes the outcome to the hosting page
 * through JavaScript. When isWindows is true, init first makes sure a native archive is present: a
 * file already on disk is accepted only if its CRC32 equals the stored checksum, otherwise it is
 * fetched from the code base and checked again, and only a matching archive is unpacked into the
 * directory from winSystemDir. An HTMLDigitalCapture built for that directory then gets a skin
 * file name and error texts from applet parameters and performs the capture. Results or a failure
 * notice are sent to the page by eval, and destroy is called at the end.
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import unnamed.a;

public class HTMLDigitalCaptureApplet extends Applet {
	private String locale;
	
	/**
	 * Filled lazily by so() and shared by every instance.
	 */
	private static String SO = null;

	private String skinfilename;
	
	private static final long serialVersionUID = -5716181331803817715L;

	/**
	 * Created once in jbInit and reused afterwards, so a later run keeps the skin and error texts
	 * set the first time.
	 */
	private HTMLDigitalCapture d = null;
	
	/**
	 * Nothing in this class sets this to true; when true, the two-argument getParameter reads
	 * system properties instead of applet parameters.
	 */
	boolean isStandalone = false;

	/**
	 * Expected CRC32 of the native archive, compared against both a file already on disk and a
	 * fresh download.
	 */
	private long checksum;
	
	
	//Construct the applet
	public HTMLDigitalCaptureApplet() {
		this.checksum = 1362068470L;
		this.validNativeFiles = false;
	}

	
	//Initialize the applet
	public void init() {
		// jbInit takes the first two characters of this value, after trimming, to build the skin
		// file name.
		this.locale = getParameter("");
		try  {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	BorderLayout borderLayout1 = new BorderLayout();

	//Get a parameter value
	public java.lang.String getParameter(java.lang.String key, java.lang.String def) {
		// A parameter that is missing (null) falls back to def, while an empty string is returned
		// as it is.
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}

	//Get Applet information
	public String getAppletInfo() {
		return a.a("");
	}

	//Get parameter info
	public String[][] getParameterInfo() {
		return null;
	}

	private boolean exists(String filename){
		File f = new File(filename);
		return f.exists();
	}
	
	public static boolean isWindows(){
		return so().equalsIgnoreCase(a.a(""));
	}
	
	/**
	 * Both paths start from the same environment variable; the first suffix is used only if that
	 * path already exists. The result is both the extraction target and the argument to
	 * HTMLDigitalCapture.
	 */
	private String winSystemDir(){
		String result = "";
		
		if (exists(System.getenv(a.a("")) + a.a("")))
			result = System.getenv(a.a("")) + a.a("");
		else
			result = System.getenv(a.a("")) + a.a("");
					
		return result;
	}
	
	/**
	 * Keeps repeated init calls on the same instance from downloading or extracting again.
	 */
	private boolean extracted = false;

	//Initialize the applet 2
	private void jbInit() throws Exception {
		if (!extracted) {
			this.extractLib();
		}
		
		// Reached only if extractLib returned normally; an exception there leaves jbInit before
		// this line.
		extracted = true;
				
		JSObject jso = null;
		try{
			// Looked up by reflection so the code still runs where JSObject has no getWindow; jso
			// then stays null and every eval below is skipped.
			jso = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this); // only the browser plug-in's JSObject has it
		} catch(Exception e){
			// SE PRODUCE CUANDO NO SE TIENE UNA REFERENCIA
		}
		
		try {
			if (d == null) {
				
				d = new HTMLDigitalCapture(this.winSystemDir());
				
				// A locale such as " es_MX " gives "es"; a locale shorter than two characters
				// leaves skinfilename unchanged, which is null on the first run.
				if (locale!=null && locale.trim().length()>=2){
					String cut = locale.trim().substring(0,2);
					this.skinfilename = a.a("") + cut + a.a("");
				}				
				d.setSkinFileName(this.skinfilename);
				
				// Each error text comes from the applet parameter named by that error's value,
				// with a default from a.a when the parameter is absent.
				d.addError(HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS, 		getParameter(HTMLDigitalCapture.DigitalCaptureErrors.USER_CANCELLED_PROCESS.getValue()				, a.a("")));
				d.addError(HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER, 				getParameter(HTMLDigitalCapture.DigitalCaptureErrors.WAIT_TIME_IS_OVER.getValue()					, a.a("")));
				d.addError(HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE, 				getParameter(HTMLDigitalCapture.DigitalCaptureErrors.TRYING_SAVE_IMAGE.getValue()					, a.a("")));
				d.addError(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED, 		getParameter(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue()			, a.a("")));
				d.addError(HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED, 			getParameter(HTMLDigitalCapture.DigitalCaptureErrors.DEVICE_INIT_FAILED.getValue()					, a.a("")));
				d.addError(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED, 		getParameter(HTMLDigitalCapture.DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue()			, a.a("")));
			}
			
			String result = "";
			
			// Default wait of 10,000 ms. A parameter overrides it, and a non-numeric value throws
			// NumberFormatException, which the generic Exception handler reports.
			int time = 10*1000;
			
			if (this.getParameter(a.a("")) != null)
				time = Integer.parseInt(this.getParameter(a.a("")));
			
			// Mode 2 is used only when the parameter equals the compared string; a missing
			// parameter or any other value selects mode 1.
			if (this.getParameter(a.a("")) != null && this.getParameter(a.a("")).equals(a.a("")))
				result = d.capture(2, time);
			else
				result = d.capture(1, time);
			
			if (jso != null){
				// Each value goes through replaceAll before it is placed inside a script string;
				// the Base64 image has its newlines replaced so that it fits in a single script
				// line.
				jso.eval(a.a("") + result.replaceAll(a.a(""), a.a("")) + a.a(""));
				jso.eval(a.a("") + d.getLastImg().replaceAll(a.a(""), a.a("")) + a.a(""));
				jso.eval(a.a("") + d.getLastImgBase64().replaceAll("\n", a.a("")) + a.a(""));
				jso.eval(a.a(""));
			}
		} catch (HTMLDigitalCapture.DigitalCaptureTimeoutException e) {
			e.printStackTrace();
			// Lanza un mensaje de que se excedio el tiempo de espera
			JOptionPane.showMessageDialog(null, 
					e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (jso != null){
				jso.eval(a.a(""));
			}
		} catch (HTMLDigitalCapture.DigitalCaptureCancelException e){
			e.printStackTrace();
			// Lanza un mensaje de que se cancelo
			JOptionPane.showMessageDialog(null, 
					e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (jso != null){
				jso.eval(a.a(""));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, 
					e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (jso != null){
				jso.eval(a.a(""));
			}
		} catch (Error e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, 
					e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (jso != null){
				jso.eval(a.a(""));
			} 
		}
		this.destroy();
	}
	
	/**
	 * Canonical paths resolve ".." and links. For example, base /tmp/x with entry ../y gives
	 * /tmp/y, which is rejected; the trailing separator keeps /tmp/x2 from matching /tmp/x.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Copies each non-directory entry that resolves inside destination and does not already exist,
	 * so files already present are never overwritten. A failure on one entry is printed and the
	 * loop goes on to the next.
	 */
	private void extract(File source, String destination) throws Exception {
		JarFile jar = new JarFile(source);
		File destinationDir = new File(destination);
		Enumeration enumEntries = jar.entries();
		while (enumEntries.hasMoreElements()) {
			try {
			JarEntry file = (JarEntry) enumEntries.nextElement();
			
				if (!file.isDirectory()) {
				File f = new File(destination, file.getName());
				if (!isInside(destinationDir, f)) {
					continue;
				}
				System.out.print(f.getAbsolutePath());
				System.out.println(a.a("") + f.exists());
					if (!f.exists()) {
					java.io.InputStream is = null; 
					java.io.OutputStream fos = null;
						try {
						is = new BufferedInputStream(jar.getInputStream(file));
						fos = new BufferedOutputStream(new FileOutputStream(f));
						int count;
						byte buffer[] = new byte[2048];
							while ((count = is.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
							}
						fos.flush();
						} finally {
							if (is != null)
							{
								is.close();
							}
							if (fos != null)
							{
								fos.close();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Streams the URL into destination, then reopens the saved file through a CRC32 stream and
	 * sets validNativeFiles from the comparison with checksum.
	 */
	private void download(String source, String destination) throws Exception {
		OutputStream out = null;
	    InputStream  in = null;

		try {
		
	        out = new FileOutputStream(new File(destination));
	        URL url = new URL(source);
	        in = url.openStream();

	        byte[] buffer = new byte[32];

	        int count = -1;
	        
	        while((count = in.read(buffer)) != -1) {
	            out.write(buffer, 0, count);
	        }
	        
		} finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
            	out.flush();
                out.close();
            }
		}
       
		FileInputStream fis = null;
		
		try {
			
			fis = new FileInputStream(destination);
			
			CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
			
			byte[] tempBuf = new byte[cis.available()];
			
			cis.read(tempBuf);
			
			this.validNativeFiles = (checksum == cis.getChecksum().getValue());
			
		} finally {
			fis.close();
		}
			
       	
	}

	/**
	 * False until a CRC32 comparison succeeds; it decides whether extract runs.
	 */
	private boolean validNativeFiles;

	private void extractLib() throws Exception {
		if (HTMLDigitalCaptureApplet.isWindows()) {
			File f = null;
			
			f = new File(System.getProperty(a.a("")) + a.a(""));
			// Creates the directory and any missing parents; the boolean result is not checked.
			f.mkdirs();
			
			f = new File(System.getProperty(a.a("")) + a.a(""));
		
			System.out.print(f.getAbsolutePath());
			System.out.println(a.a("") + f.exists());
		
			// A file left by an earlier download counts only if its checksum matches; else it is
			// downloaded again.
			if (f.exists()) {
				CRC32 crc = new CRC32();
				crc.update(Files.readAllBytes(f.toPath()));
				this.validNativeFiles = (checksum == crc.getValue());
			}

			// download recomputes the flag, so the next test sees the downloaded file's result and
			// an archive that does not match is never extracted.
			if (!validNativeFiles) {
				URL url = new URL(getCodeBase(), a.a(""));
				this.download(url.toString(), f.getPath());
			}

			if (validNativeFiles)
				this.extract(f, this.winSystemDir());
		}
	}
	
	/**
	 * Reads the property once and keeps only the text before its first space, so "A B" becomes
	 * "A". If the property is unset, indexOf throws NullPointerException.
	 */
	public static String so(){
		if (SO == null){
			SO = System.getProperty(a.a(""));
			if (SO.indexOf(' ') > -1)
				SO = SO.substring(0,SO.indexOf(' '));
		}
		return SO;
	}
}

/*
 * Builds a semicolon-separated list of name=download-link pairs for the system's additional report
 * connections and stores it URL-encoded for getDownloadURL. execute reads the subconnection names
 * from the system. It takes the session id and base URL from the given request, or from the
 * thread's current request when none is given. Each link points at a fixed path per name in the
 * memory report subconnection folder. Deletion and the subconnection list do nothing in this
 * class.
 */
package wfr.com;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ReportSubconnectionData {
	protected WFRSystem system;
	
	protected String downloadURL;
	
	ReportSubconnectionData(HTMLInterface htmlInterface) {
		this(htmlInterface.getSystem());
	}
	
	ReportSubconnectionData(WFRSystem system){
		this.system = system;
	}
	
	/**
	 * Example: names [a, b] with session X give "a=<link a>&jsessionid=X;b=<link b>&jsessionid=X"
	 * before encoding. With no names, the stored value is the encoding of an empty string.
	 */
	public void execute(HttpServletRequest request) throws Exception {
		StringBuilder downloadURL = new StringBuilder();
		List<String> subConnectionsName = system.getSubConnectionsName();
		if (subConnectionsName != null && !subConnectionsName.isEmpty()) {
			String jsessionID = "";
			String sessionID = Functions.getSessionID(request != null ? request : HTMLInterface.CURRENT_REQUEST.get());
			// The session suffix is added only when the session id is non-empty.
			if (sessionID.length() > 0) {
				jsessionID = "&jsessionid=" + sessionID;
			} 
			
			String memoryReportSubconnectionFolder = Functions.getMemoryReportSubconnectionFolder(system);
			
			// This falls back to the thread's current request so that getURL has a base address to
			// start from.
			if (request == null) {
				request = HTMLInterface.CURRENT_REQUEST.get();
			}
			
			String root = Functions.getURL(request);
			for (String name : subConnectionsName) {
				if (downloadURL.length() > 0) {
					downloadURL.append(";");
				}
				
				// The path comes only from the folder and the name, so the same subconnection
				// always maps to the same file.
				String fileName =  memoryReportSubconnectionFolder + "/" + name + ".wfre";
				downloadURL.append(name).append('=').append(
						Functions.adjustReportDir(
								root + "download?id=" + 
								HTMLDownload.createRequest(fileName) +
								"&hash=" + Functions.hashCode(fileName) +
								"&name=" + name +
								"&ism=true" +
								"&sys=" + system.getCode()
								)).append(jsessionID);
			}
		}
		
		// Encoding the whole string at once also encodes the ';' and '=' separators.
		this.downloadURL = URLEncoder.encode(downloadURL.toString(), Settings.CHARSET);
	}
	
	public void deleteSubconnectionsFile() {}

	public String getDownloadURL() {
		return downloadURL;
	}
	
	/**
	 * This is always empty in this class, so deleteSubconnectionsFile has nothing to act on.
	 */
	public List<String> getSubconnections(){
		return Collections.emptyList();
	}
}

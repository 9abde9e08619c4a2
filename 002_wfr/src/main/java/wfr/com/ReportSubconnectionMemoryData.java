/*
 * Writes a new file for each subconnection of the data's connection, attaches it to that
 * connection, and records the full paths so they can be listed and deleted later. execute(request)
 * builds download links, encoding each one separately and joining them with ';'. execute() joins
 * name=full-path pairs without encoding. When names exist, both calls replace the recorded paths
 * before checking data, and with null data they write nothing. deleteSubconnectionsFile removes
 * the files recorded by the latest execute call.
 */
package wfr.com;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;

public class ReportSubconnectionMemoryData extends ReportSubconnectionData {
	/**
	 * Holds the full paths written by the latest execute call. It starts as an immutable empty
	 * list, so deleting before any execute removes nothing.
	 */
	private List<String> subconnections;
	private WFRData data;

	ReportSubconnectionMemoryData(WFRSystem system, WFRData data){
		super(system);
		this.data = data;
		
		this.subconnections = Collections.emptyList();
	}
	
	@Override
	public void execute(HttpServletRequest request) throws Exception {
		StringBuilder downloadURL = new StringBuilder();
		List<String> subConnectionsName = system.getSubConnectionsName();
		if (subConnectionsName != null && !subConnectionsName.isEmpty()) {
			String jsessionID = "";
			String sessionID = Functions.getSessionID(request != null ? request : HTMLInterface.CURRENT_REQUEST.get());
			if (sessionID.length() > 0) {
				jsessionID = "&jsessionid=" + sessionID;
			} 
			
			// The list is replaced before the data check, so with null data it ends up empty and
			// the earlier paths are forgotten.
			this.subconnections = new ArrayList<String>(subConnectionsName.size());
			String memoryReportSubconnectionFolder = Functions.getMemoryReportSubconnectionFolder(system);

			if (data != null) {
				if (request == null) {
					request = HTMLInterface.CURRENT_REQUEST.get();
				}
				
				String root = Functions.getURL(request);
				for (String name : subConnectionsName) {
					if (downloadURL.length() > 0) {
						downloadURL.append(";");
					}
					
					// A random GUID name is used on each call, so every run writes a distinct file
					// instead of the base class's fixed per-name path.
					String fileName = RandomGUID.newGUID() + ".wfre";
					String fullFileName =  memoryReportSubconnectionFolder + "/" + fileName;
					DBConnection connection = data.connection().getSubconnection(name);
	
					// The file is built from the subconnection's own properties. It is saved to
					// disk before being attached, so the connection never holds an unsaved file.
					WFREFile file = new WFREFile(system, connection.getProperties());
					file.saveNewWFREFile(memoryReportSubconnectionFolder, fileName);
					connection.setWfreFile(file);
					
					subconnections.add(fullFileName);
					
					// Each link, including its session suffix, is encoded on its own, so the ';'
					// and '=' separators stay literal. The base class does the opposite and
					// encodes the whole string.
					String url = URLEncoder.encode(
							Functions.adjustReportDir(root + "download?id=" + 
									HTMLDownload.createRequest(fullFileName) +
									"&hash=" + Functions.hashCode(fullFileName) +
									"&name=" + name +
									"&ism=true" +
									"&sys=" + system.getCode()
									) + jsessionID, Settings.CHARSET);
		
					downloadURL.append(name).append("=").append(url);
				}
			}
		}
		
		this.downloadURL = downloadURL.toString();
	}
	
	/**
	 * This variant takes no request, so it adds no session, base URL or encoding. Example output:
	 * "a=<folder>/<guid1>.wfre;b=<folder>/<guid2>.wfre".
	 */
	public void execute() throws Exception {
		StringBuilder downloadURL = new StringBuilder();
		List<String> subConnectionsName = system.getSubConnectionsName();
		if (subConnectionsName != null && !subConnectionsName.isEmpty()) {
			String memoryReportSubconFolder = Functions.getMemoryReportSubconnectionFolder(system);
			
			this.subconnections = new ArrayList<String>(subConnectionsName.size());
			if (data != null) {
				for (String name : subConnectionsName) {
					if (downloadURL.length() > 0) {
						downloadURL.append(";");
					}					
					
					String fileName = RandomGUID.newGUID() + ".wfre";
					String fullFileName =  memoryReportSubconFolder + "/" + fileName;
					DBConnection connection = data.connection().getSubconnection(name);
	
					WFREFile file = new WFREFile(system, connection.getProperties());
					file.saveNewWFREFile(memoryReportSubconFolder, fileName);
					connection.setWfreFile(file);
					
					subconnections.add(fullFileName);
		
					downloadURL.append(name).append("=").append(fullFileName);
				}
			}
		}
		
		this.downloadURL = downloadURL.toString();
	}
	
	@Override
	public void deleteSubconnectionsFile() {
		// The paths come from getSubconnections, and the boolean result of each delete is not
		// checked.
		for (String fileName : getSubconnections()) {
			File file = new File(fileName);
			file.delete();
		}
	}

	@Override
	public List<String> getSubconnections() {
		return subconnections;
	}
}

/*
 * Hands out random GUID tokens for upload folders that are non-blank and pass the system's
 * security check, so a request can name a folder by token. The synchronized map lets concurrent
 * requests share the tokens.
 */
package wfr.sys.HTMLInterface;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wfr.com.WFRSystem;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLUpload implements Serializable{
	private static final long serialVersionUID = 8637164593576419891L;
	
	private WFRSystem system;
	
	private final Map<String, String> folders = Collections.synchronizedMap(new HashMap<String, String>());
	
	public HTMLUpload( WFRSystem system ){
		this.system = system;
	}
	
	public String put( String folder ){
		if( folder != null && folder.trim().length() > 0 &&
				system.getSecurityProperties().uploadFolderAllowed(folder) ){
			String guid = new RandomGUID().toString();
			folders.put(guid, folder);
			return guid;
		}
		return null;
	}
	
	public String get(String guid) {
		String folder = null;
		if( guid != null ){
			// remove makes each token single-use. A null, unknown or already used token falls back
			// to the config directory's Upload folder.
			folder = folders.remove(guid);
		}
		if( folder == null ){
			folder = WFRConfig.dir() + "/Upload";
		}
		return folder;
	}
}

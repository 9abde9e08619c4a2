/*
 * Sends query and add requests with a URL-encoded fir parameter to an HTTP server at the given
 * host and port, and parses each reply as an integer.
 */
package wfr.com;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Client side for digital capture
 */
public class WFRDigitalCapture implements Serializable {
	private static final long serialVersionUID = -8926334146214558820L;

	private static Logger logger = Logger.getLogger(WFRDigitalCapture.class);
	private String url;
	
	public WFRDigitalCapture(String host, int port) {
		url = "http://" + host + ":" + port + "/";
	}
	
	public int query(String fir) {
		String reply = getServer("query?fir=" + encode(fir));
		if (reply.trim().length() == 0)
			return -2;
		else
			return Integer.parseInt(reply);
	}
	
	public int add(String firs) {
		String reply = getServer("add?fir=" + encode(firs));
		if (reply.trim().length() == 0)
			return -1;
		else 
			return Integer.parseInt(reply);		
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Any failure is logged at debug level and returns an empty string, which query maps to -2 and
	 * add to -1. A non-numeric reply throws NumberFormatException.
	 */
	private String getServer(String path) {
		try{
			return Functions.getURLContent(url + path);
		}
		catch(Exception e){
			logger.debug("SYSTEM", "GER", e);
			return "";
		}
	}	
}

/*
 * Sends requests to a chat messaging HTTP API. Each public helper builds a URL from a base prefix,
 * an endpoint name and a token query parameter, optionally serializes a javax.json object as the
 * body with getJSONText, and passes everything to call. call takes a positional Variant array:
 * slot 0 is the method, 1 the URL, 2 a query string, form map or PUT body, 5 a header map, 6 a raw
 * body and 7 the encoding; other slots are not read. It performs the request over
 * HttpURLConnection or HttpsURLConnection and returns the reply body as text in a Variant.
 */
package wfr.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.net.ssl.HttpsURLConnection;

import wfr.rules.Variant;
import wfr.rules.VariantPool;

public class WFRChatAPIWhatsApp {

	/**
	 * Sends text to one chat. Because slot 6 carries the JSON body here, call takes its raw-body
	 * path rather than form encoding, and parseHeader marks the body as JSON.
	 */
	public static String sendMessage(String incapsulation, String token, String destination, String text) throws Exception {

		JsonObjectBuilder content = Json.createObjectBuilder();
		// A destination containing "@" is sent as a chat id; anything else is sent as a phone
		// number.
		content.add(destination.contains("@") ? "chatId" : "phone", destination);
		content.add("body", text);
		// incapsulation is joined to the endpoint name with no separator, so it must carry its own
		// trailing slash.
		String url = incapsulation + "sendMessage" + "?token=" + token;
		
		// Preparamos el texto JSON del body.
		String contentJSON = getJSONText (new Variant(content.build()), Variant.VARIANT_NULL).getString();

		return call (new Variant("POST"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, new Variant (parseHeader ()), new Variant (contentJSON), new Variant ("UTF-8"),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}
	
	/**
	 * Same request shape as sendMessage, with body, filename and caption fields; body is passed
	 * through as given.
	 */
	public static String sendFile(String incapsulation, String token, String destination, String caption, String fileName, String body) throws Exception {

		JsonObjectBuilder content = Json.createObjectBuilder();
		content.add(destination.contains("@") ? "chatId" : "phone", destination);
		content.add("body", body);
		content.add("filename", fileName);
		content.add("caption", caption);
		String url = incapsulation + "sendFile" + "?token=" + token;
		
		// Preparamos el texto JSON del body.
		String contentJSON = getJSONText (new Variant(content.build()), Variant.VARIANT_NULL).getString();
		
		return call (new Variant("POST"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, new Variant (parseHeader ()), new Variant (contentJSON), new Variant ("UTF-8"),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}
	
	public static String sendPTT(String incapsulation, String token, String destination, String voiceUrl) throws Exception {
		
		JsonObjectBuilder content = Json.createObjectBuilder();
		content.add(destination.contains("@") ? "chatId" : "phone", destination);
		// The voice message is given by URL in the audio field rather than as file content.
		content.add("audio", voiceUrl);
		String url = incapsulation + "sendPTT" + "?token=" + token;
		
		// Preparamos el texto JSON del body.
		String contentJSON = getJSONText (new Variant(content.build()), Variant.VARIANT_NULL).getString();
		
		return call (new Variant("POST"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, new Variant (parseHeader ()), new Variant (contentJSON), new Variant ("UTF-8"),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}
	
	/**
	 * A POST carrying only the token; no headers or body are passed, and UTF-8 is still given as
	 * the encoding.
	 */
	public static String clearQueue(String incapsulation, String token ) throws Exception {
		
		String url = incapsulation + "clearMessagesQueue" + "?token=" + token;
		
		return call (new Variant("POST"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, Variant.VARIANT_NULL, new Variant ("UTF-8"),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}
	

	/**
	 * Reads the pending message queue with a GET; only the method and URL slots are set.
	 */
	public static String getQueue(String incapsulation, String token ) throws Exception {
		
		String url = incapsulation + "showMessagesQueue" + "?token=" + token;
		
		return call (new Variant("GET"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, Variant.VARIANT_NULL, Variant.VARIANT_NULL,
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}
	
	public static String getGroupsDialogs(String incapsulation, String token ) throws Exception {
		
		String url = incapsulation + "dialogs" + "?token=" + token;
		
		return call (new Variant("GET"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, Variant.VARIANT_NULL, Variant.VARIANT_NULL,
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}
	
	public static String setWebhook(String incapsulation, String token, String webhook) throws Exception {
		JsonObjectBuilder content = Json.createObjectBuilder();
		// The webhook address travels in the JSON body, not in the query string.
		content.add("webhookUrl", webhook);
		
		String url = incapsulation + "webhook" + "?token=" + token;
		
		// Preparamos el texto JSON del body.
		String contentJSON = getJSONText (new Variant(content.build()), Variant.VARIANT_NULL).getString();
		
		return call (new Variant("POST"), new Variant (url),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL, 
				Variant.VARIANT_NULL, new Variant (parseHeader ()), new Variant (contentJSON), new Variant ("UTF-8"),
				Variant.VARIANT_NULL, Variant.VARIANT_NULL).getString();
	}

	// Headers
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map parseHeader () {
		// Each header is a two-item list of name and value; the loop keeps only such pairs, in a
		// TreeMap ordered by name. Here the only header is the JSON content type with UTF-8.
		List headersList = new ArrayList ();
		
		List arr = new ArrayList ();
		arr.add ("Content-Type");
		arr.add ("application/json; charset=utf-8");
		headersList.add (arr);
		
		Map mapHeaders = new TreeMap ();
		Object headerDataElement;
		for (Iterator headerDataIterator = headersList.iterator (); headerDataIterator.hasNext ();) {
			headerDataElement = headerDataIterator.next ();
			if (headerDataElement != null) {
				if (headerDataElement instanceof List) {
					List headerDataParams = (List) headerDataElement;
					if (headerDataParams.size () == 2) {
						mapHeaders.put (headerDataParams.get (0), headerDataParams.get (1));
					}
				}
			}
		}
		return mapHeaders;

	}
	
	/**
	 * Writes a JsonObject or JsonArray through a JsonWriter into a StringWriter, without
	 * pretty-printing; any other value yields VARIANT_NULL.
	 */
	public static Variant getJSONText (Variant jsonElement, Variant indentFactor) throws Exception {
		if (jsonElement.getObject() instanceof JsonObject || jsonElement.getObject() instanceof JsonArray) {
			
			Boolean isArray = jsonElement.getObject () instanceof JsonArray;
			
			StringWriter out = new StringWriter ();

			JsonWriter writer = Json.createWriter (out);
			// Closing the writer before the buffer is read makes sure all output has reached the
			// StringWriter.
			if (!isArray) {
				writer.writeObject ((JsonObject)jsonElement.getObject ());                  
				writer.close ();
			} else {
				writer.writeArray ((JsonArray)jsonElement.getObject ());                  
				writer.close ();
			}
			return VariantPool.get (out.getBuffer().toString());
		} else {
			return Variant.VARIANT_NULL;
		}
	}

	public static Variant call (Variant... parameters) throws Exception {
		boolean isHttps = false;
		
		String method = parameters[0].getString ();
		String urlWithEnviromentString = parameters[1].toString ();
		Map headers = (Map)parameters[5].getObject ();
		// This one encoding is used for form encoding, body bytes and decoding the reply; an empty
		// value falls back to Settings.CHARSET.
		String encodingType = parameters[7].toString ().equals ("") ? Settings.CHARSET : parameters[7].toString ();
		// A non-null result is sent as a Basic Proxy-Authorization header on whichever connection
		// is opened.
		String autorizationProxy = Functions.getAutorizationProxy (urlWithEnviromentString);
		StringBuilder contentFinal = new StringBuilder ();
		String bodyMessage = null;
		HttpsURLConnection connectionSSL = null;
		HttpURLConnection connectionHTTP = null;
		
		DataOutputStream dataOutputStream = null;
		
		byte[] dataToSend = null;
		URL url = null;
		
		
		// For GET, DELETE and PUT, a non-empty slot 2 is appended after "?"; POST keeps slot 2 for
		// form parameters. PUT also reads slot 2 again below as its body.
		if (method.equals ("GET") || method.equals ("DELETE") || method.equals ("PUT")) {
			url = new URL (parameters[2].getString ().equals ("") ? urlWithEnviromentString : urlWithEnviromentString + "?" + parameters[2].getString ());
		} else {
			url = new URL (urlWithEnviromentString);
		}
		
		
		
		// The scheme is taken from the URL text; only one of connectionSSL and connectionHTTP is
		// set, and later steps branch on isHttps to pick it.
		if (urlWithEnviromentString.startsWith ("https:")) {
			isHttps = true;
			connectionSSL = (HttpsURLConnection)url.openConnection ();
			if (autorizationProxy != null) {
				connectionSSL.setRequestProperty ("Proxy-Authorization", "Basic " + autorizationProxy);
			}
		} else {
			connectionHTTP = (HttpURLConnection)url.openConnection ();
			if (autorizationProxy != null) {
				connectionHTTP.setRequestProperty ("Proxy-Authorization", "Basic " + autorizationProxy);
			}
		}
		
		Object entryElement;
		boolean isJSONContent = false;
		// GET and DELETE set only headers and method; nothing is written, so the request goes out
		// when the response code is first read.
		if (method.equals ("GET") || method.equals ("DELETE")) {
			if (isHttps) {
				if (headers != null) {
					for (Iterator headersIterator = headers.entrySet ().iterator (); headersIterator.hasNext ();) {
						entryElement = headersIterator.next ();
						Map.Entry header = (Map.Entry) entryElement;
						connectionSSL.setRequestProperty ((String)header.getKey (), (String)header.getValue ());
					}
				}
				connectionSSL.setRequestMethod (method);
			} else {
				if (headers != null) {
					for (Iterator headersIterator = headers.entrySet ().iterator (); headersIterator.hasNext ();) {
						entryElement = headersIterator.next ();
						Map.Entry header = (Map.Entry) entryElement;
						connectionHTTP.setRequestProperty ((String)header.getKey (), (String)header.getValue ());
					}
				}
				connectionHTTP.setRequestMethod (method);
			}
		} else if (method.equals ("POST") || method.equals ("PUT")) {
			// Enviar parametros en el form de la pagina
			Map htFormParams = null;
			Map.Entry element;
			
			// When slot 2 holds a map and slot 6 is empty, the map becomes a form body: {a=1, b=x
			// y} gives "a=1&b=x+y", since URLEncoder turns a space into "+".
			if (method.equals ("POST")) {
				 htFormParams = (Map) parameters[2].getObject ();
				if (htFormParams != null && parameters[6].getObject () == null) {
					Object value = null;
					Set mapElements = htFormParams.entrySet ();
					for (Iterator objectsIterator = mapElements.iterator (); objectsIterator.hasNext ();) {
						Object objectElement = objectsIterator.next ();
						element = (Map.Entry) objectElement;
						if (contentFinal.length () != 0) {
							contentFinal.append ('&');
						}
		
						contentFinal.append (URLEncoder.encode ((String)element.getKey (), encodingType));
						contentFinal.append ('=');
						value = element.getValue ();
		
						contentFinal.append (URLEncoder.encode (String.valueOf (value), encodingType));
					}
		
					String data = contentFinal.toString ();
					dataToSend = data.getBytes (encodingType);
					bodyMessage = data;
				} else {
					// Otherwise the text of slot 6 is the body, or an empty array when slot 6 is
					// empty, and the body is written as JSON below.
					dataToSend = parameters[6].getObject () != null ? parameters[6].getObject ().toString ().getBytes (encodingType) : new byte[0];
					isJSONContent = true;
					bodyMessage = parameters[6].getObject () != null ? parameters[6].getObject ().toString () : null;
				}
			} else {
				// PUT sends slot 2 as the body unless slot 6 is set.
				String body = parameters[2].getString ();
				if (body != null && parameters[6].getObject () == null) {
					dataToSend = body.toString ().getBytes (encodingType);
					bodyMessage = body.toString ();
				} else {
					dataToSend = parameters[6].getObject ().toString ().getBytes (encodingType);
					bodyMessage = parameters[6].getObject ().toString ();
					isJSONContent = true;
				}
			}
			
			// Headers and method must be set before getOutputStream, because that call opens the
			// connection and later request changes would be rejected.
			if (isHttps) {
				if (headers != null) {
					for (Iterator headersIterator = headers.entrySet ().iterator (); headersIterator.hasNext ();) {
						entryElement = headersIterator.next ();
						Map.Entry header = (Map.Entry) entryElement;
						connectionSSL.setRequestProperty ((String)header.getKey (), (String)header.getValue ());
					}
				}
				connectionSSL.setRequestMethod (method);
			} else {
				if (headers != null) {
					for (Iterator headersIterator = headers.entrySet ().iterator (); headersIterator.hasNext ();) {
						entryElement = headersIterator.next ();
						Map.Entry header = (Map.Entry) entryElement;
						connectionHTTP.setRequestProperty ((String)header.getKey (), (String)header.getValue ());
					}
				}
				connectionHTTP.setRequestMethod (method);
			}
			if (isHttps) {
				connectionSSL.setDoOutput (true);
				connectionSSL.setDoInput (true);
				if (dataToSend != null) {
					// Content-Length is the byte count in encodingType, not the character count:
					// "é" in UTF-8 counts 2.
					connectionSSL.setRequestProperty ("Content-Length", Integer.toString (dataToSend.length));
				}
				if (isJSONContent) {
					dataOutputStream = new DataOutputStream (connectionSSL.getOutputStream ());
					dataOutputStream.write (dataToSend);
					dataOutputStream.close ();
				} else {
					connectionSSL.getOutputStream ().write (dataToSend);
				}
			} else {
				connectionHTTP.setDoOutput (true);
				connectionHTTP.setDoInput (true);
				if (dataToSend != null) {
					connectionHTTP.setRequestProperty ("Content-Length", Integer.toString (dataToSend.length));
				}
				if (isJSONContent) {
					dataOutputStream = new DataOutputStream (connectionHTTP.getOutputStream ());
					dataOutputStream.write (dataToSend);
					dataOutputStream.close ();
				} else {
					connectionHTTP.getOutputStream ().write (dataToSend);
				}
			}
		}
		
		InputStream responseInputStream = null;
		if (isHttps) {
			// 200, 201 and 202 are read from the input stream and any other status from the error
			// stream, so an error reply is returned as text instead of the IOException
			// getInputStream would throw.
			if (connectionSSL.getResponseCode () == HttpURLConnection.HTTP_OK || connectionSSL.getResponseCode () == HttpURLConnection.HTTP_CREATED || connectionSSL.getResponseCode () ==  HttpURLConnection.HTTP_ACCEPTED) {
				responseInputStream = connectionSSL.getInputStream ();
			} else {    /* error from server */
				responseInputStream = connectionSSL.getErrorStream ();
			}
		} else {
			if (connectionHTTP.getResponseCode () == HttpURLConnection.HTTP_OK || connectionHTTP.getResponseCode () == HttpURLConnection.HTTP_CREATED || connectionHTTP.getResponseCode () ==  HttpURLConnection.HTTP_ACCEPTED) {
				responseInputStream = connectionHTTP.getInputStream ();
			} else {    /* error from server */
				responseInputStream = connectionHTTP.getErrorStream ();
			}
		}
		// A status with no body, such as 204, has no error stream; it reads as an empty reply.
		if (responseInputStream == null) {
			responseInputStream = new ByteArrayInputStream (new byte[0]);
		}
		
		// readLine drops line endings, so a multi-line reply is joined with no separator: "a\nb"
		// returns "ab".
		BufferedReader in = new BufferedReader (new InputStreamReader (responseInputStream, encodingType));
		String inputLine;
		StringBuffer response = new StringBuffer ();
		
		while ((inputLine = in.readLine ()) != null) {
			response.append (inputLine);
		}
		
		String strResponse = response.toString ();
		
		if (responseInputStream != null) {
			responseInputStream.close ();
		}
		if (in != null) {
			in.close ();
		}
		if (dataOutputStream != null) {
			dataOutputStream.close ();
		}
		// Only the connection that was opened is disconnected; connectionSSL is null for plain
		// HTTP.
		if (connectionSSL != null) {
			connectionSSL.disconnect ();
		} else {
			if (connectionHTTP != null) {
				connectionHTTP.disconnect ();
			}
		}
		// The reply text is returned through VariantPool.get, and the helpers unwrap it with
		// getString.
		return VariantPool.get (strResponse);
	}
	
	
}

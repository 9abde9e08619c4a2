/*
 * Serves static files through a filter: it copies init parameters and cache headers onto the
 * response, then either streams disk-cached minified and gzipped copies or, in debug mode, gzips
 * the file in memory on each request. In cached mode the request URL maps to a source file under
 * WFRConfig.dir() and to two cache files under a cacheCompressed directory. The minified copy is
 * built first, and the gzip copy is built from it. Each build repeats its exists test inside one
 * static lock, so concurrent requests create a file once. If a build fails, the filter falls back
 * to the less-processed file.
 */
package wfr.web;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

import wfr.util.Functions;
import wfr.util.JSMin;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class CompressAndCacheFilter implements Filter {

	private FilterConfig fc;
	/**
	 * Static lock shared by every instance, so at most one cache file is being built at a time.
	 */
	private static final Object semaphore = new Object();
   private static Logger logger = Logger.getLogger(CompressAndCacheFilter.class);
	/**
	 * Each use is synchronized on this instance because SimpleDateFormat keeps mutable state while
	 * formatting.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse resp = (HttpServletResponse)response;
		HttpServletRequest req = (HttpServletRequest)request;
		// Binds the config to this request so that WFRConfig.dir() and config() below resolve.
		WFRConfig.setContext( req.getSession().getServletContext(), req );
		
		// Every init parameter of the filter becomes a response header, with the parameter name as
		// header name.
		Enumeration<?> headers = fc.getInitParameterNames();
		String headerName;
		while (headers.hasMoreElements()) {
			headerName = (String) headers.nextElement();
			resp.addHeader(headerName, fc.getInitParameter(headerName));
		}

		// Percent-escapes are decoded so that the path matches the real file name on disk.
		URL url = new URL(URLDecoder.decode(req.getRequestURL().toString(), "UTF-8"));
		String path;
		// The extension is the lowercased text after the last dot, e.g. "/ctx/js/Lib.JS" gives
		// "js"; with no dot, lastIndexOf gives -1 and the whole lowercased path is used.
		String extension = url.getFile().toLowerCase().substring(url.getFile().toLowerCase().lastIndexOf(".") + 1);
		// The first match of the context path is removed, so "/ctx/js/a.js" maps to dir +
		// "/js/a.js".
		File f = new File(WFRConfig.dir() + url.getFile().replaceFirst(req.getContextPath(), ""));
		resp.addHeader("Content-Type", wfr.util.Functions.getContentType(extension));
		synchronized (format) {
			resp.addHeader("Last-Modified", format.format(new Date(f.lastModified())));
		}
		// File.hashCode is derived from the path, so this is the same value used as the default
		// cache-name hash below.
		resp.addHeader("ETag", String.valueOf(Math.abs(f.hashCode())));
		resp.addHeader("Connection", "Keep-Alive");
		resp.addHeader("Proxy-Connection", "Keep-Alive");

		// Gera e serve as versões minificadas e compactadas mantidas em cache
		if (WFRConfig.config().getBoolean("Sessao", "DebugCachedFiles") == false) {

			// Cached mode runs when Sessao/DebugCachedFiles is false.
			path = WFRConfig.dir() + File.separatorChar + "cacheCompressed";
			File cachedFile = new File(path + File.separatorChar + url.getPath());

			// cachedFile is only used to create the cache directory tree before either cache file
			// is written.
			new File(cachedFile.getParent()).mkdirs();

			File fNew;
			File file;
			boolean ok = true;

			String fhash = request.getParameter("hash");

			// An empty hash parameter, or one containing a slash or backslash, is replaced by the
			// source path's hash, so the parameter cannot add directory levels to the cache name.
			if (fhash == null || fhash.length() == 0 || fhash.indexOf('/') != -1 || fhash.indexOf('\\') != -1) {
				fhash = String.valueOf(Math.abs(f.hashCode()));
			}

			// E.g. file "/ctx/js/a.js" with hash "123" gives cacheCompressed +
			// "/ctx/js/a.js123.compressed", and the gzip copy adds ".gzip".
			fNew = new File(path + url.getFile() + fhash + ".compressed");
			file = new File(path + url.getFile() + fhash + ".compressed.gzip");

			// Only .js and .css files that are not already .min are minified; any other file is
			// served and gzipped as it is.
			if ((url.getFile().toLowerCase().endsWith(".js") && !url.getFile().toLowerCase().endsWith(".min.js")) || 
					(url.getFile().toLowerCase().endsWith(".css") && !url.getFile().toLowerCase().endsWith(".min.css"))) {

				if (fNew.exists() == false) {
					synchronized (semaphore) {
						// Checked again inside the lock because another thread may have created
						// the file while this one waited.
						if (fNew.exists() == false) {

							InputStream in = null;
							OutputStream out = null;

							try {
								logger.debug("GER", "SYSTEM", "Criando arquivo: " + fNew.getAbsolutePath());
								in = new FileInputStream(f);
								out = new FileOutputStream(fNew);
								if (url.getFile().toLowerCase().endsWith(".css")) {
		             				BufferedReader reader = null;
		             				BufferedWriter writer = null;
		             				try {
		             					reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		             					writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		             					// A line-break position of -1 keeps the minified CSS on a
		             					// single line.
		             					new CssCompressor(reader).compress(writer, -1);
		             				} finally {
		             					if (writer != null) {
		             						writer.close();
		             					}
		             					if (reader != null){
		             						try { reader.close(); } catch (IOException e) {	}
		             					}
		             				}
								} else {
									new JSMin(in , out).jsmin();
								}
							} catch (Exception e) {
								logger.error("GER", "SYSTEM", "Erro ao criar arquivo: " + fNew.getAbsolutePath(), e);
								ok = false;
							} finally {
								if (in != null) {
									in.close();
								}
								if (out != null) {
									out.close();
								}
							}

							// The partial output is removed, and the unminified source is used for
							// gzipping and serving instead.
							if (!ok) {
								fNew.delete();
								fNew = f;
							}
						}
					}
				}
			} else {
				fNew = f;
			}

			// From here on, ok means that the gzip copy exists and may be sent.
			ok = true;

			if (file.exists() == false) {
				synchronized (semaphore) {
					if (file.exists() == false) {
						try {
							logger.debug("GER", "SYSTEM", "Criando arquivo: " + file.getAbsolutePath());
							// Writing to ".tmp" and renaming means the ".gzip" name only appears
							// once its content is complete.
							File tmp = new File(file.getPath() + ".tmp");
							Functions.compressWithGZIP(fNew, tmp);
							if (!tmp.renameTo(file)) {
								tmp.delete();
								throw new IOException("Erro ao renomear arquivo: " + tmp.getAbsolutePath());
							}
						} catch (Exception e) {
							logger.error("GER", "SYSTEM", "Erro ao criar arquivo: " + file.getAbsolutePath(), e);
							ok = false;
						}
					}
				}
			}

			if (ok) {
				// The gzip copy is used only if it was built and the client's Accept-Encoding
				// mentions gzip; otherwise the plain or minified copy is sent.
				ok = req.getHeader("Accept-Encoding") != null && req.getHeader("Accept-Encoding").indexOf("gzip") != -1;
			}

			InputStream in = null;
			OutputStream out = null;
         try {
				int tamanho = 0;
				if (ok == false) {
					in = new FileInputStream(fNew);
					resp.addHeader("Content-Length", String.valueOf(fNew.length()));
				} else {
					in = new FileInputStream(file);
					resp.addHeader("Content-Encoding", "gzip");
					resp.addHeader("Content-Length", String.valueOf(file.length()));
				}				
			   out = resp.getOutputStream();
			   // Streams in 1 KB chunks, and tamanho counts the bytes actually written.
			   byte[] buf = new byte[1024];
			   int len;
			   while ((len = in.read(buf)) >= 0) {
              out.write(buf, 0, len);
              tamanho += len;
	         }
	         resp.setContentLength(tamanho);		
         } 
         finally {
				if (in != null) {
					in.close();
			   }
			   if (out != null) {
			     out.close();
			   } 
         }		
		} else {
			// Modo debug: compacta o arquivo em memória a cada requisição

			boolean gzip = false;
			String encodings = req.getHeader("accept-encoding");
			// doNotCompress=true sends the request straight down the chain, even for gzip-capable
			// clients.
			boolean doNotCompress = "true".equalsIgnoreCase(request.getParameter("doNotCompress"));

			if (encodings != null && encodings.indexOf("gzip") != -1 && !doNotCompress) {
				gzip = true;
				FileInputStream fis = new FileInputStream(f);
				// Reads the whole file into an array sized from the channel, looping until the
				// array is full or EOF is reached.
				byte[] buf = new byte[(int)fis.getChannel().size()];
				for (int i = 0, len; i < buf.length && (len = fis.read(buf, i, buf.length - i)) >= 0; i += len);

				fis.close();

				CharsetDetector detector = new CharsetDetector();
				detector.setText(buf);
				CharsetMatch cm = detector.detect();
				// When the detected charset differs from Settings.CHARSET, the text is decoded and
				// re-encoded in Settings.CHARSET before gzipping.
				if (cm.getName() != null && cm.getName().equalsIgnoreCase(Settings.CHARSET) == false) {
					buf = detector.getString(buf, Settings.CHARSET).getBytes(Settings.CHARSET);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzout = new GZIPOutputStream(baos);
				gzout.write(buf);
				// finish writes the gzip trailer, so baos holds a complete stream before it is
				// copied out.
				gzout.finish();
				gzout.close();
				buf = baos.toByteArray();
				resp.addHeader("Content-Encoding", "gzip");
				resp.setContentLength(buf.length);
				OutputStream out = resp.getOutputStream();
				out.write(buf);
				out.flush();
				out.close();
			}

			// Without gzip, the chain serves the file, with the headers added above already on the
			// response.
			if (!gzip) {
				chain.doFilter(req, resp);
			}
		}
	}

	/**
	 * Keeps the config whose init parameters doFilter copies into headers, so init must run before
	 * doFilter.
	 */
	public void init(FilterConfig fc) {
		this.fc = fc;
	}

	public void destroy() {
		fc = null;
	}

}

package wfr.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

/**
 * Minifies a JavaScript file for CompressAndCacheFilter: comments and needless white space go,
 * names stay. The YUI Compressor does the work. Its jar carries its own (changed) copy of Rhino,
 * which the Rhino the system itself uses hides when both are on one class path, so the
 * compressor runs in a class loader that sees only its own jar and the JDK.
 * Bytes are read and written as ISO-8859-1, so the file's own encoding passes through unchanged.
 * Nothing is written when the script does not parse; jsmin() then throws.
 */
public class JSMin {

	private static final String CHARSET = "ISO-8859-1";
	private static ClassLoader yuiLoader;

	private final InputStream in;
	private final OutputStream out;

	public JSMin(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	private static synchronized ClassLoader yuiLoader() {
		if (yuiLoader == null) {
			URL jar = JavaScriptCompressor.class.getProtectionDomain().getCodeSource().getLocation();
			yuiLoader = new URLClassLoader(new URL[] { jar }, ClassLoader.getPlatformClassLoader());
		}
		return yuiLoader;
	}

	public void jsmin() throws Exception {
		ClassLoader loader = yuiLoader();
		Class<?> reporterType = loader.loadClass("org.mozilla.javascript.ErrorReporter");
		// warnings are ignored; an error stops the compressor
		Object reporter = Proxy.newProxyInstance(loader, new Class<?>[] { reporterType }, (proxy, method, args) -> {
			if (method.getName().equals("warning")) {
				return null;
			}
			throw new IllegalArgumentException("JavaScript, line " + args[2] + ": " + args[0]);
		});
		Class<?> compressorType = loader.loadClass(JavaScriptCompressor.class.getName());
		StringWriter result = new StringWriter();
		try {
			Object compressor = compressorType.getConstructor(Reader.class, reporterType)
					.newInstance(new InputStreamReader(in, CHARSET), reporter);
			// line break -1 (none), munge false, verbose false, preserveAllSemiColons false,
			// disableOptimizations false
			compressorType.getMethod("compress", Writer.class, int.class, boolean.class, boolean.class, boolean.class, boolean.class)
					.invoke(compressor, result, -1, false, false, false, false);
		} catch (InvocationTargetException e) {
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		}
		Writer writer = new OutputStreamWriter(out, CHARSET);
		writer.write(result.toString());
		writer.flush();
	}
}

package wfr.webtest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Test harness: serves a copy of src/main/webapp at /webrun with embedded Jetty 9.4, joined as
 * WEB-INF/web.xml joins it (annotation and ServletContainerInitializer scanning on, so JSPs and
 * websocket endpoints work). The compiled main classes are the web app's extra class path, so
 * they share a class loader with WEB-INF/classes (i18n). The copy is served because the app
 * writes under its real path; while it starts, user.home points to a fresh folder, so the home
 * folder (user.home/softwell/webrun) is empty and the configuration comes from webrun/*.xml.
 */
public final class WebappServer implements AutoCloseable {

	public final File webapp;
	public final WebAppContext context;
	/** Everything printed to System.out while the web app started (the app logs there). */
	public final String startupLog;
	private final Server server;

	private WebappServer(File webapp, WebAppContext context, Server server, String startupLog) {
		this.webapp = webapp;
		this.context = context;
		this.server = server;
		this.startupLog = startupLog;
	}

	/** prepare receives the copied web app folder before the container starts. */
	public static WebappServer start(Consumer<File> prepare) throws Exception {
		Path tmp = Files.createTempDirectory("webrun-test");
		File webapp = tmp.resolve("webrun").toFile();
		copy(new File(System.getProperty("basedir", "."), "src/main/webapp").toPath(), webapp.toPath());
		File home = tmp.resolve("home").toFile();
		home.mkdirs();
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		prepare.accept(webapp);

		Server server = new Server(0);
		WebAppContext context = new WebAppContext(webapp.getPath(), "/webrun");
		context.setExtraClasspath(mainClasses());
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration() });
		server.setHandler(context);

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new TeeStream(out, log), true));
		try {
			server.start();
		} finally {
			System.setOut(out);
			System.setProperty("user.home", userHome);
		}
		return new WebappServer(webapp, context, server, log.toString());
	}

	public int port() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public URI uri(String path) {
		return URI.create("http://localhost:" + port() + "/webrun/" + path);
	}

	/** A client with its own cookies, that is its own HTTP session. */
	public Client client() {
		return new Client();
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	public final class Client {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
			HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
			if (headers.length > 0)
				request.headers(headers);
			return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<byte[]> getBytes(String path, String... headers) throws IOException, InterruptedException {
			HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
			if (headers.length > 0)
				request.headers(headers);
			return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}

		/** POST of a form: name, value, name, value, ... */
		public HttpResponse<String> post(String path, String... form) throws IOException, InterruptedException {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.ISO_8859_1))
						.append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.ISO_8859_1));
			return http.send(HttpRequest.newBuilder(uri(path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
					HttpResponse.BodyHandlers.ofString());
		}
	}

	private static String mainClasses() throws Exception {
		return new File(WebappServer.class.getClassLoader().getResource("wfr/web/Controller.class").toURI())
				.getParentFile().getParentFile().getParentFile().getPath();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static final class TeeStream extends java.io.OutputStream {
		private final java.io.OutputStream a, b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}
}

package dortetor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Arrays;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

import dortetor.data.DatabaseConnector;

/**
 * Serves src/main/webapp with the module's classes at /DorteTor on a free port (one Jetty for the
 * whole test run) against the MariaDB that .ci/mariadb.sh starts. The app finds the database
 * through the webapt.ini that mariadb.sh writes where AppOptions looks for it.
 */
public abstract class WebTestBase {

	protected static final String CHARSET = "windows-1251";
	private static String baseUrl;
	private static Connection db;

	/** Session cookie of this test; set by the first response that opens a session. */
	protected String cookie;

	/** A name no other test has used, for the rows a test saves. */
	protected final String name = "Т" + System.nanoTime() % 100000000;

	protected static class Page {
		int code;
		String location = "";
		String body;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		if (baseUrl != null) return;
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/DorteTor");
		ctx.setParentLoaderPriority(true);
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		server.setHandler(ctx);
		server.start();
		baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/DorteTor/";
		db = DatabaseConnector.getConnection();
	}

	/** A single value from the test database. */
	protected static String sql(String query) {
		return DatabaseConnector.getSQLValue(query, db);
	}

	protected static void exec(String statement) {
		assertTrue(statement, DatabaseConnector.executeSQL(statement, db));
	}

	private static int nextId(String table) {
		return Integer.parseInt(sql("select coalesce(max(id), 0) + 1 from " + table));
	}

	/**
	 * Data a pharmacy would have sent: a new supplier and article (atomic measure), a delivery
	 * of 10 made ten days ago and payable today, 5 of it still in stock, and a sale of 3 today,
	 * all in pharmacy 1. Returns {article id, supplier id, delivery id}.
	 */
	protected static int[] pharmacyData() {
		int n = nextId("delivery_item");
		exec("insert into supplier (name, sticker) values ('S" + n + "', '')");
		int supplier = nextId("supplier") - 1;
		exec("insert into article (group_id, producer_id, name, cyr_name, vat, min_reserve, max_reserve, is_salable, shelf_id)"
				+ " values (0, 0, 'A" + n + "', 'A" + n + "', 20, 1, 1, 'T', 1)");
		int article = nextId("article") - 1;
		exec("insert into measure (article_id, measure_name_id, factor, is_atomic) values (" + article + ", 1, 1, 'T')");
		int measure = nextId("measure") - 1;
		exec("update article set sale_default_measure_id = " + measure + ", min_reserve_measure_id = " + measure
				+ ", auto_delivery_measure_id = " + measure + " where id = " + article);
		exec("insert into delivery (id, pharm_id, document_no, del_date, invoice_no, invoice_date, supplier_id, del_type_id,"
				+ " del_payment_type_id, payment_date, is_taxed, total_buy_price, total_buy_price_vat, user_id) values (" + n
				+ ", 1, " + n + ", curdate() - interval 10 day, '" + n + "', curdate(), " + supplier + ", 1, 2, curdate(), 'T', 20, 24, 2)");
		exec("insert into parcel (id, pharm_id, article_id, parcel_no, expiry_date) values (" + n + ", 1, " + article + ", 'P', '2030-01-01')");
		exec("insert into delivery_item (id, pharm_id, delivery_id, articleid, parcel_id, measure_id, quantity, quantity_left,"
				+ " supplier_unit_price, buy_price, sale_price, vat) values (" + n + ", 1, " + n + ", " + article + ", " + n + ", "
				+ measure + ", 10, 5, 2, 2, 3, 20)");
		exec("insert into sale (id, pharm_id, sale_date, sale_type_id, document_no) values (" + n + ", 1, now(), 1, " + n + ")");
		exec("insert into sale_item (id, pharm_id, sale_id, article_id, delivery_item_id, given_quantity, unit_sale_price, vat,"
				+ " discount) values (" + n + ", 1, " + n + ", " + article + ", " + n + ", 3, 3, 20, 0)");
		return new int[] {article, supplier, n};
	}

	protected static String today() {
		return new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
	}

	protected Page get(String pathAndQuery) throws IOException {
		return send(pathAndQuery, null);
	}

	/** POSTs name/value pairs, form-encoded in windows-1251 like the pages. */
	protected Page post(String path, String... nameValues) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(nameValues[i], CHARSET)).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], CHARSET));
		}
		return send(path, sb.toString());
	}

	private Page send(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("ISO-8859-1"));
		}
		Page p = new Page();
		p.code = c.getResponseCode();
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null) cookie = setCookie.split(";")[0];
		if (c.getHeaderField("Location") != null) p.location = c.getHeaderField("Location");
		InputStream in = p.code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
			in.close();
		}
		p.body = bytes.toString(CHARSET);
		return p;
	}

	/** GETs a page that must answer 200. */
	protected Page page(String pathAndQuery) throws IOException {
		Page p = get(pathAndQuery);
		assertEquals(pathAndQuery + ": " + p.body, 200, p.code);
		return p;
	}

	protected void assertRedirect(Page p, String target) {
		assertEquals(p.body, 302, p.code);
		assertTrue(p.location, p.location.endsWith("/DorteTor/" + target));
	}

	/** Signs in as the seed manager (seed.sql: admin/admin, group 1). */
	protected void login() throws IOException {
		assertRedirect(post("doLogin", "username", "admin", "password", "admin"), "main.jsp");
	}

	/** Signs in as a new user who may use the application (object 200) and has no other right. */
	protected void loginWithoutRights() throws IOException {
		String user = "u" + System.nanoTime() % 100000000;
		exec("insert into app_user_central (group_id, name, pwd, pwd2) values (99, '" + user + "', 'pw', '')");
		exec("insert into licence_central (user_id, object_id, is_granted) select id, 200, 'T' from app_user_central where name = '" + user + "'");
		cookie = null;
		assertRedirect(post("doLogin", "username", user, "password", "pw"), "main.jsp");
	}

	/** Every test starts signed in, but those of a class that overrides this. */
	@Before
	public void signIn() throws IOException {
		login();
	}
}

/*
 * Wraps one JDBC connection together with its per-database settings, and offers query helpers, id
 * generation, transaction control and a tree of named sub-connections. The static createConnection
 * factories read driver settings from the database configuration and a WFRE file, fill the URL's
 * $name$ and $name:default$ placeholders, then construct the object. The constructor opens the
 * connection directly, through a JNDI DataSource, or lazily from a pool, and shares one metadata
 * object per driver, URL and user. Most query methods first call checkOpen and then
 * checkStartTransaction, so a pending transaction starts on first real use. Sub-connections
 * resolve lookups through their root parent, and pooled connections are released once the last
 * requester calls endWork.
 */
package wfr.database;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import wfr.com.WFRAccessUser;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Serializable, but the JDBC Connection is transient, so a deserialized instance has no live
 * connection until beginWork (pooled) or the failure path of checkOpen recreates one.
 */
public class DBConnection implements Serializable {
	private static final long serialVersionUID = 8690242470616275204L;

	private static Logger logger = Logger.getLogger(DBConnection.class);

	/**
	 * Seeded with a random value from 0 to 9999 and incremented under the metadataCache lock in
	 * create, so IDs issued in one JVM never repeat.
	 */
	private static long lastConnectionID = Math.round(Math.random() * 9999);
	private long connectionID = -1;
	private String connectionGUID = "";
	
	public final static String ISO8859 = "ISO8859_1";
	public final static String MSSQL = "MSSQL";
	public final static String FIREBIRD = "Interbase";
	public final static String POSTGRESQL = "PostgreSQL";
	public final static String MYSQL = "MySQL";
	public final static String DB2 = "DB2";
	public final static String ORACLE = "Oracle";
	/**
	 * Shared by every instance and keyed by "driver@url@user". It also serves as the lock for the
	 * connection-ID counter.
	 */
	public final static HashMap<String, DBMetadata> metadataCache = new HashMap<String, DBMetadata>();

	/**
	 * Key that getSubconnection, existsSubconnection and setSubconnection treat as the root
	 * connection, compared after trimming and ignoring case; checkAllConnection also uses it to
	 * report the root.
	 */
	public final static String MAIN_CONNECTION = "(Conex\u00E3o Principal)";

	/**
	 * Null until opened; in pooled mode it is null between endWork and the next beginWork.
	 */
	private transient Connection connection;
	private DBConnectionProperties properties = new DBConnectionProperties();
	private DBMetadata metadata;
	private String server;
	/**
	 * Savepoint of the transaction opened when no start clause is configured; null means no
	 * savepoint transaction is open.
	 */
	private Savepoint sp;
	protected String spname;
	/**
	 * Holds the connection's auto-commit value as it was before startTransaction turned it off, so
	 * commitTransaction and rollbackTransaction can restore it. It is distinct from
	 * properties.autocommit.
	 */
	protected boolean autocommit;
	private String sessionID = "";
	private WFRAccessUser accessUser;

	/**
	 * Static, so the counters are shared by every connection in the JVM. Each key is a generator
	 * name with '@' removed, and each value is the last id getGenID handed out when no generator
	 * SQL is configured.
	 */
	private static Map<String, Integer> genValues = new HashMap<String, Integer>();
	private HashMap<String, DBConnection> subConnections;
	private String key = "";
	private DBConnection parent;
	/**
	 * Set by startTransactionIfNecessary and consumed by checkStartTransaction, which defers the
	 * real start to the next statement.
	 */
	private boolean canStartTransaction;
	/**
	 * Created only for pooled connections; maps each requester to itself so endWork can tell when
	 * the last one has left.
	 */
	private Map<Object, Object> poolRequesters;
	/**
	 * The WFRE file after ADO conversion; originalWfreFile keeps the file as it was given and is
	 * what saveSubConnections copies.
	 */
	private WFREFile wfreFile;
	private WFREFile originalWfreFile;
	private boolean transactionStarted;
	private boolean tempConnection;

	private boolean useMetadataCache;
	private boolean saveMetadataCache;
	private String metadataCacheFolder = "";
	private boolean logSQL;

	public DBConnection(DBConnectionProperties properties) throws Exception {
		create(properties);
	}

	/**
	 * Shared by the constructor, checkOpen and reconnect. Each call takes a new connection ID and
	 * GUID, validates the driver for the product edition, loads the driver class, and opens the
	 * connection unless pooled. It then resolves metadata and runs initialize.
	 */
	private void create(DBConnectionProperties properties) throws Exception {
		synchronized (metadataCache) {
			lastConnectionID++;
			connectionID = lastConnectionID;
			this.connectionGUID = new RandomGUID().toString();
		}
		
		metadataCacheFolder = Functions.classFolder() + File.separatorChar + "metadataCache";
		this.properties = properties;
		// The professional edition rejects DB2 and Oracle, and the standard edition accepts only
		// PostgreSQL, Interbase and MySQL.
		if (WFRSystem.isProfessionalType() && (properties.drivername.equals(DB2) || properties.drivername.equals(ORACLE)))
			throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, properties.drivername, "a423038f12e9027771469");
		else if (WFRSystem.isStandardType()) {
			if (!properties.drivername.equals(POSTGRESQL) && !properties.drivername.equals(FIREBIRD) && !properties.drivername.equals(MYSQL))
				throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, properties.drivername, "a423038f12e9027771469");
		}
		Class.forName(this.properties.className);
		DriverManager.setLoginTimeout(this.properties.loginTimeout);
		// A pooled connection opens nothing here; beginWork fetches it on first use.
		// openCursorOnNewPage is forced true so every CachedResultSet built by getResultSet2
		// receives it.
		if (properties.pooled) {
			poolRequesters = new HashMap<Object, Object>();
			properties.openCursorOnNewPage = true;
		} else {
			// A configured DataSource name is tried first; DriverManager is used when the lookup
			// yields null.
			if (properties.dataSource != null && properties.dataSource.length() > 0) {
				DataSource ds = getDataSource(properties.dataSource);
				if (ds != null) {
					connection = ds.getConnection();
				}
			}
			if (connection == null) {
				try {
					connection = DriverManager.getConnection(properties.url, properties.user, properties.password);
				} catch (Exception e) {
					// A configured ConnectionFailMessage replaces the driver's exception entirely.
					// With dbAuthentication, which getNewDBConnection sets for user logins, it is
					// wrapped as WFRUserNotLogged.
					if (properties.connectionFailMessage != null && properties.connectionFailMessage.length() > 0) {
						Exception e2 = new Exception(properties.connectionFailMessage);
						if (properties.dbAuthentication) {
							throw new WFRUserNotLogged(e2);
						}
						throw e2;
					}
					throw e;
				}
				try {
					// Failure to set auto-commit is only logged and does not abort construction.
					connection.setAutoCommit(properties.autocommit);
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		
		logSQL = Functions.stringToBoolean(WFRConfig.config().get("Sessao", "LogSQL"));
		
		// Only the first create fills metadata; when checkOpen or reconnect call create again, the
		// existing metadata object is kept.
		if (metadata == null) {
			// For example, driver PostgreSQL, URL U and user u give the key "PostgreSQL@U@u", so
			// connections with equal key share one metadata object.
			String cacheKey = getDriverName() + "@" + this.properties.url + "@" + this.properties.user;
			synchronized (metadataCache) {
				metadata = metadataCache.get(cacheKey);
			}
			if (metadata == null) {
				try {
					// Looks up a class named after the driver, e.g. MySQL gives
					// wfr.database.DBMySQLMetadata. Any failure to load or instantiate it falls
					// back to DBGenericMetadata.
					metadata = (DBMetadata) Class.forName("wfr.database.DB" + getDriverName() + "Metadata").newInstance();
				} catch (Exception e) {
					metadata = new DBGenericMetadata();
				}
				// The metadata is bound to this connection and then released before it is cached,
				// since the cached instance is shared with other connections that have the same
				// key.
				metadata.setConnection(this);
				metadata.releaseConnection();
				synchronized (metadataCache) {
					metadataCache.put(cacheKey, metadata);
				}
			}
		}
		initialize();
	}

	/**
	 * Tries the name under the "java:/" context, then under "java:/comp/env", then directly on the
	 * initial context. Only an exception from the last attempt propagates.
	 */
	public static DataSource getDataSource(String dataSourceName) throws Exception {
		Context initialContext = new InitialContext();
		try {
			Context xmlContext = (Context) initialContext.lookup("java:/");
			return (DataSource) xmlContext.lookup(dataSourceName);
		} catch (Exception e) {
			try {
				Context xmlContext = (Context) initialContext.lookup("java:/comp/env");
				return (DataSource) xmlContext.lookup(dataSourceName);
			} catch (Exception e1) {
				return DataSource.class.cast(initialContext.lookup(dataSourceName));
			}
		}
	}

	/**
	 * Builds properties from the database configuration group dbType, with the given host and
	 * database inserted into the configured URL template, plus glConfig as ServerCharSet. It then
	 * constructs, sets the server name and initializes.
	 */
	public static DBConnection createConnection(String dbType, String hostname, String database, String user, String password, String glConfig) throws Exception {
		DBConnectionProperties properties = new DBConnectionProperties();
		properties.fullHostname = hostname;
		Config config = WFRConfig.database();
		String url = config.get(dbType, "URL");
		if (config.get(dbType, "DatabaseField").length() > 0)
			url = Functions.replaceParam(url, config.get(dbType, "DatabaseField"), database);
		if (config.get(dbType, "ServerField").length() > 0) {
			url = Functions.replaceParam(url, config.get(dbType, "ServerField"), hostname);
		}
		url = Functions.replaceParam(url, "ServerCharSet", glConfig);
		if (url.indexOf("$") != -1) {
			// Replaces each remaining "$name:default$" with its default, e.g. "$Port:5432$"
			// becomes "5432".
			Pattern pattern = Pattern.compile("\\$[^:\\$]+:([^\\$]+)\\$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			StringBuffer sb = new StringBuffer();

			while (matcher.find()) {
				matcher.appendReplacement(sb, matcher.group(1));
			}
			matcher.appendTail(sb);
			url = sb.toString();
		}
		// Any "$...$" still left is removed greedily from the first '$' to the last, so
		// "a$X$b$Y$c" becomes "ac".
		if (url.indexOf("$") != -1)
			url = Pattern.compile("\\$.+\\$").matcher(url).replaceAll("");

		properties.hostname = hostname;
		properties.database = database;
		properties.drivername = dbType;
		properties.className = config.get(dbType, "Driver");
		properties.url = url;
		properties.user = user;
		properties.password = password;
		properties.autocommit = config.getBoolean(dbType, "AutoCommit");
		properties.commitClausule = config.get(dbType, "CommitClausule").trim();
		properties.startTransactionClausule = config.get(dbType, "StartTransactionClausule").trim();
		properties.rollbackTransactionClausule = config.get(dbType, "RollbackTransactionClausule").trim();
		properties.trimstr = config.getBoolean(dbType, "TrimString");
		properties.fetchsize = config.getInt(dbType, "FetchSize");
		properties.caseSensitive = config.getBoolean(dbType, "CaseSensitive");
		properties.forceLowerCase = config.getBoolean(dbType, "ForceLowerCase");
		properties.generator = config.get(dbType, "Generator");
		properties.append4MeataData = config.get(dbType, "AppendSQL4MetaData");
		properties.modify4MeataData = config.get(dbType, "ModifySQL4MetaData");
		properties.insert4MeataData = config.get(dbType, "InsertOnStarSQL4MetaData");
		properties.addCondition4MeataData = config.get(dbType, "AddCondition4MetaData");
		properties.removeOrderBy4MeataData = Functions.stringToBoolean(config.get(dbType, "RemoveOrderBy4MetaData"));
		properties.useCachedResultset4Metadata = Functions.stringToBoolean(config.get(dbType, "UseCachedResultset4Metadata"));
		properties.connectionFailMessage = config.get(dbType, "ConnectionFailMessage");
		properties.timeout = config.getInt(dbType, "TimeOut");
		properties.exceptForeignKey = config.getList(dbType, "ExceptionForeignKey");
		properties.exceptPrimaryKey = config.getList(dbType, "ExceptionPrimaryKey");
		properties.autoinc = config.get(dbType, "Autoinc");
		properties.initializeCommand = config.getList(dbType, "InitializeCommand");
		properties.insertBeforeParameter = config.get(dbType, "InsertBeforeParameter");
		properties.appendAfterParameter = config.get(dbType, "AppendAfterParameter");
		properties.safeChars = config.get(dbType, "SafeChars");
		properties.escapeCharStart = config.get(dbType, "EscapeCharStart");
		properties.escapeCharEnd = config.get(dbType, "EscapeCharEnd");
		// SupportTransaction is applied only when the entry is non-blank; otherwise the default
		// true stays. A false value forces auto-commit on.
		if (config.get(dbType, "SupportTransaction").trim().length() > 0) {
			properties.supportTransaction = config.getBoolean(dbType, "SupportTransaction");
			if (!properties.supportTransaction)
				properties.autocommit = true;
		}

		DBConnection con = new DBConnection(properties);
		// The server name drops any ":port" suffix, so "db01:5432" becomes "db01".
		String server = hostname;
		if (server != null && server.indexOf(":") != -1) {
			server = server.substring(0, server.indexOf(":"));
		}
		con.setServer(server);
		con.initialize();
		return con;

	}

	public boolean getSupportTransaction() {
		return properties.supportTransaction;
	}

	public void setSupportTransaction(boolean supportTransaction) {
		properties.supportTransaction = supportTransaction;

	}

	public static DBConnection createConnection(WFREFile file) throws Exception {
		return createConnection(file, null, null, null);
	}

	/**
	 * Builds properties from a WFRE file: the file is converted if ADO, and its parameters fill
	 * the URL template from the configuration group of its database type. The nullable Boolean
	 * arguments override pooled, poolProperties and updateSession only when non-null.
	 */
	public static DBConnection createConnection(WFREFile file, Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
		WFREFile originalFile = file; // exportação deve usar esse arquivo
		file = convert(file);
		DBConnectionProperties properties = new DBConnectionProperties();
		String hostname, database, dbType, port, user;
		dbType = file.getDBType();
		Config config = WFRConfig.database();
		String url = config.get(dbType, "URL");
		String server = file.getParameter(config.get(dbType, "ServerField"));
		properties.fullHostname = server;
		// instância nomeada do MSSQL: usa apenas o host antes da barra invertida
		if (dbType.equals(DBConnection.MSSQL) && server.indexOf("\\") != -1) {
			// Only the host part before the backslash goes into ServerField placeholders;
			// fullHostname keeps the whole value, e.g. "srv\INST" gives server "srv".
			server = server.substring(0, server.indexOf("\\")).replaceAll("\\\\", "\\\\\\\\");

			Pattern pattern = Pattern.compile("\\$(" + config.get(dbType, "ServerField") + ")(?::([^\\$]+))?\\$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);

			String defaultFieldValue = null;
			if (matcher.find()) {
				defaultFieldValue = matcher.group(2);
			}
			if (server == null || server.trim().length() == 0) {
				if (defaultFieldValue != null)
					server = defaultFieldValue;
				else
					server = "";
			}
			url = matcher.replaceAll(server);
		}

		Object[] keys = file.getKeys();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			String value = file.getParameter(key).replaceAll("\\\\", "\\\\\\\\");
			Pattern pattern = Pattern.compile("\\$(" + key + ")(?::([^\\$]+))?\\$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);

			String defaultFieldValue = null;
			if (matcher.find()) {
				defaultFieldValue = matcher.group(2);
			}
			if (value == null || value.trim().length() == 0) {
				if (defaultFieldValue != null)
					value = defaultFieldValue;
				else
					value = "";
			}
			url = matcher.replaceAll(value);
		}

		// Placeholders with no matching file parameter fall back to their defaults; any
		// placeholder still left is then removed greedily.
		if (url.indexOf("$") != -1) {
			Matcher matcher = Pattern.compile("\\$[^:\\$]+:([^\\$]+)\\$", Pattern.CASE_INSENSITIVE).matcher(url);
			StringBuffer sb = new StringBuffer();

			while (matcher.find()) {
				matcher.appendReplacement(sb, matcher.group(1));
			}
			matcher.appendTail(sb);
			url = sb.toString();
		}
		if (url.indexOf("$") != -1)
			url = Pattern.compile("\\$.+\\$").matcher(url).replaceAll("");

		// hostname is the ServerField value, or for a named MSSQL instance just the host part.
		hostname = server;

		database = file.getParameter(config.get(dbType, "DatabaseField"));
		port = file.getParameter("Port");
		user = file.getParameter(config.get(dbType, "UserField"));

		properties.hostname = hostname;
		properties.database = database;
		properties.port = port;
		properties.drivername = dbType;
		properties.className = config.get(dbType, "Driver");

		properties.url = url;

		properties.dataSource = file.getParameter("DataSource");
		properties.user = user;
		properties.password = file.getParameter(config.get(dbType, "PasswordField"));
		properties.autocommit = config.getBoolean(dbType, "AutoCommit");
		properties.commitClausule = config.get(dbType, "CommitClausule").trim();
		properties.startTransactionClausule = config.get(dbType, "StartTransactionClausule").trim();
		properties.rollbackTransactionClausule = config.get(dbType, "RollbackTransactionClausule").trim();
		properties.caseSensitive = config.getBoolean(dbType, "CaseSensitive");
		properties.forceLowerCase = config.getBoolean(dbType, "ForceLowerCase");
		properties.trimstr = config.getBoolean(dbType, "TrimString");
		properties.fetchsize = config.getInt(dbType, "FetchSize");
		properties.generator = config.get(dbType, "Generator");
		properties.append4MeataData = config.get(dbType, "AppendSQL4MetaData");
		properties.modify4MeataData = config.get(dbType, "ModifySQL4MetaData");
		properties.insert4MeataData = config.get(dbType, "InsertOnStarSQL4MetaData");
		properties.addCondition4MeataData = config.get(dbType, "AddCondition4MetaData");
		properties.removeOrderBy4MeataData = Functions.stringToBoolean(config.get(dbType, "RemoveOrderBy4MetaData"));

		properties.useCachedResultset4Metadata = Functions.stringToBoolean(config.get(dbType, "UseCachedResultset4Metadata"));
		properties.connectionFailMessage = config.get(dbType, "ConnectionFailMessage");
		properties.timeout = config.getInt(dbType, "TimeOut");
		properties.exceptForeignKey = config.getList(dbType, "ExceptionForeignKey");
		properties.exceptPrimaryKey = config.getList(dbType, "ExceptionPrimaryKey");
		properties.autoinc = config.get(dbType, "Autoinc");
		properties.initializeCommand = config.getList(dbType, "InitializeCommand");
		properties.insertBeforeParameter = config.get(dbType, "InsertBeforeParameter");
		properties.appendAfterParameter = config.get(dbType, "AppendAfterParameter");
		properties.safeChars = config.get(dbType, "SafeChars");
		properties.escapeCharStart = config.get(dbType, "EscapeCharStart");
		properties.escapeCharEnd = config.get(dbType, "EscapeCharEnd");

		if (config.get(dbType, "SupportTransaction").trim().length() > 0) {
			properties.supportTransaction = config.getBoolean(dbType, "SupportTransaction");
			if (!properties.supportTransaction)
				properties.autocommit = true;
		}
		if (pooled != null)
			properties.pooled = pooled;
		if (poolProperties != null)
			properties.poolProperties = poolProperties;
		if (updateSession != null)
			properties.updateSession = updateSession;
		DBConnection con = new DBConnection(properties);
		con.setWfreFile(file);
		con.setOriginalWfreFile(originalFile);
		// The schema command is a template whose "schema" parameter comes from the file parameter
		// named by SchemaField. It is set after construction, so the initialize call below is the
		// one that runs it.
		String schema = config.get(dbType, "Schema");
		String schemaField = config.get(dbType, "SchemaField");
		if (schema.trim().length() > 0) {
			if (schemaField.trim().length() > 0) {
				String schemaValue = file.getParameter(schemaField);
				if (schemaValue == null || schemaValue.trim().length() == 0 ) {
					logger.debug("SYSTEM", "GER", "Não há schema (" + schemaField + ") definido no WFRE do sistema.");
				} else {
					con.setSchemaCommand(Functions.replaceParam(schema, "schema", file.getParameter(schemaField)));
				}
			} else {
				logger.debug("SYSTEM", "GER", "Não foi possível definir o schema, pois o item 'SchemaField' não foi definido no arquivo de configuração do banco.");
			}
		}
		server = hostname;
		if (server != null && server.indexOf(":") != -1) {
			server = server.substring(0, server.indexOf(":"));
		}
		con.setServer(server);
		con.initialize();
		return con;
	}

	/**
	 * Runs the schema command, if any, then each non-blank initialize command. Each goes through
	 * executeQuery with commit, so on a non-auto-commit connection every one is committed on its
	 * own.
	 */
	public void initialize() throws Exception {
		if (getSchemaCommand().length() > 0)
			executeQuery(getSchemaCommand());

		for (int i = 0; i < getInitializeCommand().size(); i++) {
			String com = getInitializeCommand().get(i);
			if (com != null && com.trim().length() > 0)
				executeQuery(com);
		}
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	/**
	 * Lazily creates driver-specific metadata. Unlike create, a missing class throws here instead
	 * of falling back to the generic one.
	 */
	public DBMetadata getMetaData() throws Exception {
		if (metadata == null) {
			metadata = (DBMetadata) Class.forName("wfr.database.DB" + getDriverName() + "Metadata").newInstance();
			metadata.setConnection(this);
		}
		return metadata;
	}

	public void setMetaData(DBMetadata metadata) {
		this.metadata = metadata;

	}

	public String getDriverName() {
		return properties.drivername;
	}

	public boolean getAutoCommit() {
		return properties.autocommit;
	}

	/**
	 * With no live connection (idle pooled), only the property changes; beginWork applies it when
	 * the connection is fetched.
	 */
	public void setAutoCommit(boolean autoCommit) throws Exception {
		this.properties.autocommit = autoCommit;
		if (connection != null)
			connection.setAutoCommit(autoCommit);
	}

	/**
	 * Returns max(field)+1. An empty table yields a NULL max, which getInt reads as 0, so the
	 * result is 1; with no row at all it also stays 1. It calls beginWork rather than checkOpen,
	 * so no probe query runs.
	 */
	public synchronized int getSelectMax(String field, String table) throws Exception {
		String sql = "";
		ResultSet rs = null;

		// abre a conexao
		beginWork();
		checkStartTransaction();

		int seq = 1;
		// monta o select
		sql = "SELECT max(" + field + ") FROM " + table;
		try {
			// executa o Select
			rs = getResultSet(sql);
			if (rs.next())
				seq = rs.getInt(1) + 1;
		} finally {
			close(rs);
		}

		return seq;
	}

	public boolean hasGeneratorSupport() {
		return getGenerator().length() > 0;
	}

	public synchronized Object getGenID(String genName, String field, String table) {

		if (genName.equals("@MAX")) {
			ResultSet rs = null;
			try {

				// abre a conexao
				checkOpen();
				checkStartTransaction();
				// monta o select
				String sql = "SELECT max(" + field + ") FROM " + table;
				// executa o Select
				rs = getResultSet(sql);

				if (rs.next())
					return rs.getInt(1) + 1;
				return 1;
			} catch (Exception e) {
				logger.error("SYSTEM", "GER", e);
				return "";
			} finally {
				close(rs);
			}
		}
		int seq = 1;
		genName = genName.replaceAll("@", "");
		// sem generator configurado, o próximo id é mantido em genValues a partir do max da tabela
		try {
			checkOpen();
			checkStartTransaction();

			if (getGenerator().trim().length() == 0) {
				// The first call for a name seeds the counter from max(field)+1; later calls add 1
				// without reading the table. For example, with max 41 the calls return 42, then
				// 43, then 44.
				synchronized (genValues) {
					if (!genValues.containsKey(genName)) {

						ResultSet rs = null;
						try {
							// monta e executa o select
							String sql = "SELECT max(" + field + ") FROM " + table;
							rs = getResultSet(sql);
							if (rs.next()) {
								seq = rs.getInt(1);
								seq += 1;
							}
						} finally {
							close(rs);
						}
					} else {
						seq = genValues.get(genName).intValue();
						seq = seq + 1;
						genValues.remove(genName);
					}
					genValues.put(genName, seq);
				}
			} else {
				PreparedStatement pst = null;
				ResultSet rs = null;
				String sql = getGenerator();
				sql = sql.replaceAll("\\$generator\\$", genName);

				// Here the generator SQL is executed and only a second result, if getMoreResults
				// reports one, is read; the first result is skipped.
				if (isMicrosoftSQLServerDriver()) {
					try {
						pst = connection.prepareStatement(sql);
						pst.execute();
						if (pst.getMoreResults()) {
							rs = pst.getResultSet();

							if (rs.next())
								seq = rs.getInt(1);
						}
					} finally {
						close(rs);
						close(pst);
					}
				} else {
					try {
						rs = getResultSet2(sql);
						if (rs.next())
							seq = rs.getInt(1);
					} finally {
						close(rs);
					}
				}
			}

		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e);
			return "";
		}
		return seq;
	}

	public void setExceptionForeignKey(List<String> value) {
		this.properties.exceptForeignKey = value;
	}

	public void setExceptionPrimaryKey(List<String> value) {
		this.properties.exceptPrimaryKey = value;
	}

	public List<String> getExceptionForeignKey() {
		return properties.exceptForeignKey;
	}

	public List<String> getExceptionPrimaryKey() {
		return properties.exceptPrimaryKey;
	}

	/**
	 * A blank command is ignored, so the generator can never be cleared through this setter;
	 * hasGeneratorSupport stays true once set.
	 */
	public void setGenerator(String _comando) {
		if (_comando != null && _comando.trim().length() > 0) {
			properties.generator = _comando.trim();
		}
	}

	public void setTimeOut(int time) {
		properties.timeout = time;
	}

	/**
	 * Blank commands are ignored. Unlike setGenerator, the value is stored untrimmed.
	 */
	public void setAppend4MetaData(String command) {
		if (command != null && command.trim().length() > 0) {
			properties.append4MeataData = command;
		}
	}

	public void setModify4MetaData(String command) {
		if (command != null && command.trim().length() > 0) {
			properties.modify4MeataData = command;
		}
	}

	public String getModify4MetaData() {
		return properties.modify4MeataData;
	}

	public String getGenerator() {
		return properties.generator;
	}

	public String getAppend4MetaData() {
		return properties.append4MeataData;
	}

	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
		return getNewDBConnection(pooled, poolProperties, updateSession, properties.user, properties.password);
	}

	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password) throws Exception {
		return getNewDBConnection(pooled, poolProperties, updateSession, user, password, false);
	}

	/**
	 * Opens an independent connection from a clone of these properties. The clone carries the same
	 * URL, schema and initialize commands but a reset session marker. fromUserLogin makes a
	 * configured connection-failure message surface as WFRUserNotLogged.
	 */
	public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password, boolean fromUserLogin)
			throws Exception {
		DBConnectionProperties dbcproperties = (DBConnectionProperties) properties.clone();
		if (pooled != null)
			dbcproperties.pooled = pooled;
		if (poolProperties != null)
			dbcproperties.poolProperties = poolProperties;
		if (updateSession != null)
			dbcproperties.updateSession = updateSession;
		dbcproperties.user = user;
		dbcproperties.password = password;
		dbcproperties.dbAuthentication = fromUserLogin;
		return new DBConnection(dbcproperties);
	}

	public DBConnection getNewDBConnection() throws Exception {
		return getNewDBConnection(null, null, null);
	}

	/**
	 * For pooled connections this only ensures a connection through beginWork; no probe runs.
	 * Otherwise it runs metadata.checkSQL, and on any failure, including a null connection after
	 * deserialization, it recreates the connection with create and replays the stored session
	 * values.
	 */
	public void checkOpen() throws Exception {
		beginWork();
		if (!properties.pooled) {
			try {
				String checkSQL = metadata.checkSQL();
				if (checkSQL != null && checkSQL.length() > 0) {
					Statement st = null;
					ResultSet rs = null;
					try {
						st = connection.createStatement();
						rs = st.executeQuery(checkSQL);
					} finally {
						close(rs);
						close(st);
					}
				}
			} catch (Exception e) {
				// falha na verificação: recria a conexão e a sessão
				try {
					this.connection = null;
					create(properties);
					// create gives the object a new connection ID and GUID. setSession
					// re-registers because the new connection's hashCode differs from the stored
					// one.
					setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
				} catch (Exception e1) {
					logger.error(e1);
					throw new Exception(Resources.getThreadResources().getString(ExceptionMessage.ERROR_CONNECTION_REFUSED, e1.getMessage()));
				}
			}
		}
	}

	public synchronized Connection getConnection() throws Exception {
		return getConnection(false);
	}

	/**
	 * verifyOpen adds the probe of checkOpen. Both paths trigger a pending transaction start
	 * before returning the raw connection.
	 */
	public synchronized Connection getConnection(boolean verifyOpen) throws Exception {
		if (verifyOpen) {
			checkOpen();
		} else {
			beginWork();
		}
		checkStartTransaction();
		return connection;
	}
	
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * The caller owns the returned statement. A fetch size of -1 leaves the driver default.
	 */
	public synchronized Statement getStatement() throws Exception {
		checkOpen();
		checkStartTransaction();
		Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (properties.fetchsize != -1) {
			statement.setFetchSize(properties.fetchsize);
		}
		return statement;
	}

	// forward only
	public synchronized ResultSet getResultSet(String sql) throws Exception {
		checkOpen();
		checkStartTransaction();

		Statement st = getStatement();
		ResultSet rs = null;
		long start = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf("\n###\n%s\n###\n", sql);
		}
		try {
			rs = st.executeQuery(sql);
		} catch (Exception e) {
			close(st);
			throw e;
		}
		if (logSQL) {
			System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
		}
		return properties.trimstr ? new TrimResultSet(rs) : rs;
	}

	// forward only
	public synchronized ResultSet getResultSet(String sql, int maxRecords) throws Exception {
		checkOpen();
		checkStartTransaction();

		Statement st = getStatement();

		ResultSet rs = null;
		long start = System.currentTimeMillis();
		try {
			// Caps the rows returned by the driver; by JDBC rules 0 means no limit.
			st.setMaxRows(maxRecords);
			if (logSQL) {
				System.out.printf("\n###\n%s\n###\n", sql);
			}
			rs = st.executeQuery(sql);
		} catch (Exception e) {
			close(st);
			throw e;
		}
		if (logSQL) {
			System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
		}
		return properties.trimstr ? new TrimResultSet(rs) : rs;
	}

	/**
	 * Builds a CachedResultSet with no record limit (-1), using this connection's fetch size,
	 * timeout, page limit and cursor-per-page flag, and opens it before returning.
	 */
	public synchronized CachedResultSet getResultSet2(String sql) throws Exception {
		checkOpen();
		checkStartTransaction();

		CachedResultSet rs = new CachedResultSet(sql, this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		long start = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf("\n###\n%s\n###\n", sql);
		}
		rs.open();
		if (logSQL) {
			System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
		}
		return rs;
	}

	public synchronized CachedResultSet getResultSet2(String sql, int maxRecords) throws Exception {
		checkOpen();
		checkStartTransaction();

		CachedResultSet rs = new CachedResultSet(sql, this, properties.fetchsize, properties.timeout, maxRecords);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		long start = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf("\n###\n%s\n###\n", sql);
		}
		rs.open();
		if (logSQL) {
			System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
		}
		return rs;
	}

	public synchronized CachedResultSet getResultSet2(String sql, List<Object> parameters) throws Exception {
		checkOpen();
		checkStartTransaction();

		CachedResultSet rs = new CachedResultSet(sql, parameters, this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		long start = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf("\n###\n%s\n###\n", sql);
		}
		rs.open();
		if (logSQL) {
			System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
		}
		return rs;
	}

	public synchronized CachedResultSet getResultSet2(PreparedSQL preparedSQL) throws Exception {
		checkOpen();
		checkStartTransaction();

		CachedResultSet rs = new CachedResultSet(preparedSQL.getSQL(), preparedSQL.getValues(), this, properties.fetchsize, properties.timeout, -1);
		rs.setMaxPages(properties.maxPages);
		rs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
		long start = System.currentTimeMillis();
		if (logSQL) {
			System.out.printf("\n###\n%s\n###\n", preparedSQL.getSQL());
		}
		rs.open();
		if (logSQL) {
			System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
		}
		return rs;
	}

	public synchronized ResultSet getResultSet4Metadata(String sql) throws Exception {
		return getResultSet4Metadata(sql, true);
	}
			
	/**
	 * In cache mode the file name is the MD5 of the SQL with CR and LF removed and trimmed, plus
	 * ".xml", inside the metadata cache folder. When reading the cache is enabled and the file
	 * exists, the result comes from that file without touching the database. Otherwise the SQL is
	 * passed through WFRData.modifySQL, run as a cached or plain prepared query, and written to
	 * the cache file when saving is enabled.
	 */
	public synchronized ResultSet getResultSet4Metadata(String sql, boolean cacheMode) throws Exception {
		File cacheFile = null;
		if (cacheMode){
			String filename = getMetadataCacheFolder() + File.separatorChar + Functions.MD5AsString(sql.replaceAll("\n", "").replaceAll("\r", "").trim()) + ".xml";
			cacheFile = new File(filename);
		}
		if (cacheMode && useMetadataCache && cacheFile.exists()) {
			return new XMLResultSet(cacheFile);
		} else {
			sql = WFRData.modifySQL(sql, this);
			ResultSet result = null;
			if (useCachedResultset4Metadata())
				result = getResultSet2(new PreparedSQL(sql));
			else
				result = getResultSet(new PreparedSQL(sql));
			if (cacheMode && saveMetadataCache)
				saveResultSetForMetadata(result, cacheFile);
			return result;
		}
	}

	/**
	 * Collects the varargs into a list and runs them through the forward-only prepared variant.
	 */
	public synchronized ResultSet getResultSetParameterized(String sql, Object... parameters) throws Exception {
		List<Object> values = new ArrayList<Object>(parameters.length);
		for (Object p : parameters)
			values.add(p);
		return getResultSet(sql, values);
	}

	public synchronized ResultSet getResultSetParameterized2(String sql, Object... parameters) throws Exception {
		List<Object> values = new ArrayList<Object>(parameters.length);
		for (Object p : parameters)
			values.add(p);
		return getResultSet2(sql, values);
	}
	
	// forward only
	public synchronized ResultSet getResultSet(String sql, List<Object> parameters) throws Exception {
		checkOpen();
		checkStartTransaction();

		PreparedStatement ps = null;

		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (properties.fetchsize != -1) {
				ps.setFetchSize(properties.fetchsize);
			}
			Functions.setParams(ps, parameters);
			long start = System.currentTimeMillis();
			if (logSQL) {
				System.out.printf("\n###\n%s\n###\n", sql);
			}
			rs = ps.executeQuery();
			if (logSQL) {
				System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
			}
		} catch (Exception e) {
			close(ps);
			throw e;
		}
		return rs;
	}

	/**
	 * Serializes the result set as XMLResultSet into the cache file, creating the folder if
	 * needed. The XML is built in memory with a declaration naming Settings.CHARSET and then
	 * written in one call. Short aliases are used except on the .NET platform, which gets
	 * descriptive element names.
	 */
	public synchronized void saveResultSetForMetadata(ResultSet rs, File cacheFile) throws Exception {
		new File(getMetadataCacheFolder()).mkdirs();
		XStream stream = new XStream();
		if(!Functions.isDotNetPlatform()){
			stream.alias("a", XMLResultSetMetaData.class);
			stream.alias("a", HashMap.class);
			stream.aliasField("a", XMLResultSetMetaData.class, "data");
			stream.aliasField("b", XMLResultSetMetaData.class, "columnCount");
		} else {
			stream.alias("metadata", XMLResultSetMetaData.class);
			stream.alias("data", HashMap.class);
		}
		ByteArrayOutputStream bos = null;
		Writer writer = null;
		try {
			bos = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(bos, Settings.CHARSET);
			writer.write("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\" ?>\n");
			stream.toXML(new XMLResultSet(rs), writer);
			Functions.saveBytesToFile(bos.toByteArray(), cacheFile);
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
	}

	public String getMetadataCacheFolder() {
		return metadataCacheFolder;
	}
	
	public void setMetadataCacheFolder(String metadataCacheFolder) {
		this.metadataCacheFolder = metadataCacheFolder;
	}

	public synchronized ResultSet getResultSet(PreparedSQL preparedSQL) throws Exception {
		checkOpen();
		checkStartTransaction();

		PreparedStatement ps = null;

		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(preparedSQL.getSQL(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (properties.fetchsize != -1) {
				ps.setFetchSize(properties.fetchsize);
			}
			Functions.setParams(ps, preparedSQL.getValues());
			long start = System.currentTimeMillis();
			if (logSQL) {
				System.out.printf("\n###\n%s\n###\n", preparedSQL.getSQL());
			}
			rs = ps.executeQuery();
			if (logSQL) {
				System.out.printf("TIME: %sms\n", System.currentTimeMillis() - start);
			}
		} catch (Exception e) {
			close(ps);
			throw e;
		}

		return rs;
	}

	/**
	 * The argument must be a CachedResultSet, since it is cast. Its SQL and parameters are re-run
	 * and the new set is opened before the old one is closed; if opening fails, the old set is
	 * left untouched.
	 */
	public synchronized CachedResultSet refreshResultSet(ResultSet rs) throws Exception {
		checkOpen();
		checkStartTransaction();

		CachedResultSet refreshed = new CachedResultSet(((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams(), this, properties.fetchsize, properties.timeout, -1);
		refreshed.setMaxPages(properties.maxPages);
		refreshed.setOpenCursorOnNewPage(properties.openCursorOnNewPage);

		refreshed.open();
		close(rs);
		return refreshed;
	}

	/**
	 * The caller owns the returned statement and must close it.
	 */
	public synchronized PreparedStatement getPreparedStatement(String sql) throws Exception {
		checkOpen();
		checkStartTransaction();

		PreparedStatement ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (properties.fetchsize != -1) {
			ps.setFetchSize(properties.fetchsize);
		}

		return ps;
	}

	/**
	 * The caller keeps the statement on success; on failure it is closed here before the error is
	 * rethrown.
	 */
	public synchronized ResultSet execQueryStatement(PreparedStatement ps) throws Exception {
		checkOpen();
		checkStartTransaction();

		try {
			if (isMicrosoftSQLServerDriver()) {
				ps.execute();
				ps.getMoreResults();
			}
			return ps.executeQuery();
		} catch (Exception e) {
			close(ps);
			throw e;
		}
	}

	public synchronized void execStatement(PreparedStatement ps) throws Exception {
		checkOpen();
		checkStartTransaction();

		try {
			ps.execute();
		} catch (Exception e) {
			close(ps);
			throw e;
		}
	}

	/**
	 * Runs an INSERT and returns the new key, or null. Generated keys are requested only when
	 * metadata reports auto-increment support and no Autoinc query is configured. Parameters may
	 * be a WFRFormData or a List, and bound values are collected into logParam for the info log.
	 */
	public synchronized Object execInsertStatement(String sql, String table, String field, Object parameters, StringBuffer logParam) throws Exception {
		checkOpen();
		checkStartTransaction();
		PreparedStatement ps = null;
		try {
			if (getMetaData().hasAutoincSuport() && getAutoinc().length() == 0) {
				ps = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			} else {
				ps = getConnection().prepareStatement(sql);
			}

			if (parameters != null) {
				if (parameters instanceof WFRFormData) {
					((WFRFormData) parameters).setParams(ps, logParam);
				} else {
					Functions.setParams(ps, (List) parameters, logParam);
				}
			}

			if (logParam != null && logParam.toString().trim().length() > 0)
				logger.info("SYSTEM", "GER", "Inserindo registro", logParam.toString());
			ps.executeUpdate();

			if (getMetaData().hasAutoincSuport() && field != null) {
				ResultSet rs = null;
				try {
					// The Autoinc query gets $table$ and $field$ substituted and every '-'
					// removed. For example, "SELECT max($field$) FROM $table$" with table T and
					// field ID becomes "SELECT max(ID) FROM T". The first column of its first row
					// is returned.
					if (getAutoinc().length() > 0)
						rs = getResultSet(getAutoinc().replaceAll("\\$table\\$", table).replaceAll("\\$field\\$", field).replaceAll("-", ""));
					else
						rs = ps.getGeneratedKeys();
					if (rs.next()) {
						if (field != null)
							return rs.getObject(1);

					}
				} finally {
					close(rs);
				}
			}
		} finally {
			close(ps);
		}
		return null;
	}

	public void executeQuery(String sql) throws Exception {
		executeQuery(sql, true);
	}

	/**
	 * With commit true, success commits and failure rolls back the whole connection (unless
	 * auto-commit is on), ignoring rollback errors before rethrowing. With commit false, the
	 * statement joins the current transaction.
	 */
	public synchronized void executeQuery(String sql, boolean commit) throws Exception {
		checkOpen();
		checkStartTransaction();
		Statement st = connection.createStatement();
		try {
			st.execute(sql);
			if (commit)
				commit();
		} catch (Exception e) {
			try {
				if (commit && !properties.autocommit)
					connection.rollback();
			} catch (Exception errorRollback) {
			}
			throw e;
		} finally {
			close(st);
		}
	}

	/**
	 * Same as the static close, but synchronized on this connection.
	 */
	public synchronized void syncClose(Statement... statements) {
		if (statements != null) {
			for (Statement st : statements) {
				if (st != null) {
					try {
						st.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Closes each result set's statement first and then the result set itself, ignoring nulls and
	 * all errors.
	 */
	public synchronized void syncClose(ResultSet... rs) {
		if (rs != null) {
			for (ResultSet resultSet : rs) {
				if (resultSet != null) {
					try {
						if (resultSet.getStatement() != null)
							syncClose(resultSet.getStatement());
						resultSet.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Null-tolerant and silent: close errors are swallowed so cleanup in finally blocks never
	 * throws.
	 */
	public static void close(Statement... statements) {
		if (statements != null) {
			for (Statement st : statements) {
				if (st != null) {
					try {
						st.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public static void close(ResultSet... rs) {
		if (rs != null) {
			for (ResultSet resultSet : rs) {
				if (resultSet != null) {
					try {
						if (resultSet.getStatement() != null)
							close(resultSet.getStatement());
						resultSet.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Dispatches by type: result sets and statements go to close, DBConnection instances to
	 * closeConnection, and other objects are ignored. All errors are swallowed.
	 */
	public static void closeObject(Object... objects) {
		if (objects != null) {
			for (Object resource : objects) {
				try {
					if (resource instanceof ResultSet)
						close((ResultSet) resource);
					else if (resource instanceof Statement) {
						close((Statement) resource);
					} else if (resource instanceof DBConnection) {
						((DBConnection) resource).closeConnection();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	private void checkStartTransaction() throws Exception {
		if (canStartTransaction)
			startTransaction();
	}

	/**
	 * Only marks a transaction as pending; it starts on the next call that passes through
	 * checkStartTransaction. Sub-connections are marked too when controlSubConnectionsTransactions
	 * is set.
	 */
	public synchronized void startTransactionIfNecessary() throws Exception {
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			Iterator<DBConnection> iter = subConnections.values().iterator();
			while (iter.hasNext()) {
				DBConnection subCon = iter.next();
				subCon.startTransactionIfNecessary();
			}
		}
		this.canStartTransaction = true;
	}

	/**
	 * Returns true only when a transaction was actually opened; it returns false when transactions
	 * are unsupported, one is already open, or the start clause fails. When transactions are
	 * unsupported the pending flag stays set, so each later use calls back here.
	 */
	public synchronized boolean startTransaction() throws Exception {
		beginWork();
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			Iterator<DBConnection> iter = subConnections.values().iterator();
			while (iter.hasNext()) {
				DBConnection subCon = iter.next();
				subCon.startTransaction();
			}
		}
		if (!properties.supportTransaction)
			return false;
		this.canStartTransaction = false;
		// A configured start clause of ";" means only that auto-commit is turned off, with no
		// statement executed.
		if (properties.startTransactionClausule.length() > 0) {
			// transação iniciada pela cláusula configurada para o banco
			if (transactionStarted)
				return false;

			Statement st = connection.createStatement();
			try {
				logger.info("SYSTEM", "GER", "Start Transaction");
				autocommit = getConnection().getAutoCommit();
				setAutoCommit(false);
				try {
					if (!properties.startTransactionClausule.equals(";")) {
						st.execute(properties.startTransactionClausule);
					}
					transactionStarted = true;
					return true;
				} catch (Exception e) {
					logger.error(e);
				}
			} finally {
				close(st);
			}

		} else {
			if (sp != null)
				return false;
			autocommit = getConnection().getAutoCommit();
			setAutoCommit(false);
			// The savepoint name is 'S' followed by a random number from 0 to 9999, e.g. "S42".
			sp = getConnection().setSavepoint('S' + String.valueOf(Math.round(Math.random() * 9999)));
			spname = sp.getSavepointName();
			transactionStarted = true;

			logger.info("SYSTEM", "GER", "Create SavePoint: " + spname);
			return true;
		}
		return false;
	}

	/**
	 * Reflects only the savepoint strategy; a transaction started through the configured clause
	 * leaves sp null, so this returns false.
	 */
	public boolean hasStartedTransaction() {
		return this.sp != null;
	}

	/**
	 * Returns false if any sub-connection or this rollback fails. It uses the rollback clause when
	 * one is configured (only if a transaction started), otherwise rolls back to the savepoint,
	 * otherwise rolls back the whole connection. In every case it restores the saved auto-commit
	 * and clears transactionStarted.
	 */
	public synchronized boolean rollbackTransaction() throws Exception {
		boolean ret = true;
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			Iterator<DBConnection> iter = subConnections.values().iterator();
			while (iter.hasNext()) {
				DBConnection subCon = iter.next();
				ret &= subCon.rollbackTransaction();
			}
		}
		this.canStartTransaction = false;
		if (properties.rollbackTransactionClausule.length() > 0) {
			if (transactionStarted) {
				Statement st = connection.createStatement();
				try {
					logger.info("SYSTEM", "GER", "Rollback Transaction: " + properties.rollbackTransactionClausule);
					st.execute(properties.rollbackTransactionClausule);
				} catch (Exception e) {
					ret = false;
					logger.error(e);
				} finally {
					close(st);
				}
			}
		} else if (sp != null) {
			logger.info("SYSTEM", "GER", "Rollback SavePoint: " + spname);
			try {
				getConnection().rollback(sp);
			} catch (Exception e) {
				ret = false;
				logger.error(e);
			}
			this.sp = null;
			spname = null;
		} else {
			logger.info("SYSTEM", "GER", "Rollback Transaction");
			try {
				getConnection().rollback();
			} catch (Exception e) {
				ret = false;
				logger.error(e);
			}
		}
		setAutoCommit(autocommit);
		transactionStarted = false;
		return ret;
	}

	/**
	 * Acts only when a transaction was started: it commits, drops the savepoint reference and
	 * restores the saved auto-commit. For example, a connection that was auto-commit before
	 * startTransaction has auto-commit turned off, commits here, then gets auto-commit back.
	 */
	public synchronized boolean commitTransaction() throws Exception {
		boolean ret = true;
		if (properties.controlSubConnectionsTransactions && subConnections != null) {
			Iterator<DBConnection> iter = subConnections.values().iterator();
			while (iter.hasNext()) {
				DBConnection subCon = iter.next();
				ret &= subCon.commitTransaction();
			}
		}
		this.canStartTransaction = false;
		if (transactionStarted) {
			if (sp != null) {
				logger.info("SYSTEM", "GER", "Commit SavePoint: " + spname);
			} else {
				logger.info("SYSTEM", "GER", "Commit Transaction");
			}
			ret &= commit();
			this.sp = null;
			spname = null;
			setAutoCommit(autocommit);
			transactionStarted = false;
		}
		return ret;
	}

	/**
	 * Returns false without doing anything in auto-commit mode. Otherwise it runs the configured
	 * commit clause or JDBC commit, and returns false after logging any failure.
	 */
	public synchronized boolean commit() throws SQLException {
		if (properties.autocommit)
			return false;
		if (properties.commitClausule.length() > 0) {
			Statement st = connection.createStatement();
			try {
				st.execute(properties.commitClausule);
				return true;
			} catch (Exception e) {
				logger.error(e);
			} finally {
				close(st);
			}
		} else {
			try {
				connection.commit();
				return true;
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return false;
	}

	/**
	 * Closes sub-connections recursively and empties the map, detaches from the parent, and rolls
	 * back uncommitted work with errors ignored. It then closes a non-pooled connection, or
	 * releases a pooled one through endWork, after which the next use fetches a new one.
	 */
	public synchronized void closeConnection() throws Exception {
		if (subConnections != null) {
			Iterator<DBConnection> iter = subConnections.values().iterator();
			while (iter.hasNext()) {
				DBConnection subCon = iter.next();
				subCon.closeConnection();
			}
			subConnections.clear();
		}
		parent = null;
		try {
			try {
				if (!properties.autocommit && connection != null){
					connection.rollback();
				}
			} catch (Exception e) {
			}
		} finally {
			if (!properties.pooled) {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} else {
				endWork();
			}
		}
	}

	/**
	 * Registers a session row once per physical connection, as identified by its hashCode. The
	 * user name is inserted in upper case and committed, SES_CONEXAO is read back as sessionID,
	 * and the values are stored so checkOpen and beginWork can replay them. Failures are logged,
	 * not thrown, and leave the marker unchanged so the next call retries.
	 */
	public void setSession(String sitCodigo, String sessUsuario, String sesNomeUsuario, String sesNomeMaquina, String sesEndIP) throws Exception {
		if (properties.session_connection != connection.hashCode()) {
			ResultSet session = null;
			try {
				PreparedStatement insert = getPreparedStatement("INSERT INTO FR_SESSAO (SES_USUARIO, SES_NOME_USUARIO, SES_NOME_MAQUINA, SES_END_IP, SIS_CODIGO) VALUES(?, ?, ?, ?, ?)");
				try {
					insert.setString(1, sessUsuario.toUpperCase());
					insert.setString(2, sesNomeUsuario);
					insert.setString(3, sesNomeMaquina);
					insert.setString(4, sesEndIP);
					insert.setString(5, sitCodigo);
					insert.execute();
					commit();
				} catch (Exception e) {
					try {
						if (!properties.autocommit)
							connection.rollback();
					} catch (Exception errorRollback) {
					}
					throw e;
				} finally {
					close(insert);
				}

				session = getResultSet("SELECT SES_CONEXAO FROM FR_SESSAO_VI");
				if (session.next()) {
					sessionID = session.getString(1);
				}
				properties.session_connection = connection.hashCode();
				properties.session_sys = sitCodigo;
				properties.session_user = sessUsuario;
				properties.session_name = sesNomeUsuario;
				properties.session_host = sesNomeMaquina;
				properties.session_ip = sesEndIP;

			} catch (Exception e) {
				logger.error(sessUsuario, sitCodigo, e);
			} finally {
				close(session);
			}
		}
	}

	/**
	 * Makes sure metadata exists, then delegates to DBMetadata.hasData; any exception yields
	 * false.
	 */
	public boolean hasData(ResultSet rs) {
		try {
			getMetaData();
			return DBMetadata.hasData(rs);
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Detects certain driver and pool result-set classes by their toString text. For these, unless
	 * the set is a WFRResultSet, it reports true if the first column can be read and false if
	 * reading throws. Other result sets report whether the current row number is non-zero.
	 */
	public static boolean resultSetHasData(ResultSet rs) {
		String className = rs.toString();
		try {
			if (className.contains("net.sourceforge.jtds") || 
				className.contains("oracle.jdbc.driver.OracleResultSetImpl") || 
				className.contains("org.apache.commons.dbcp.DelegatingResultSet")) {
				if (rs instanceof WFRResultSet)
					return rs.getRow() != 0;
				else { // nesses drivers getRow() não é confiável; tenta ler a primeira coluna
					rs.getObject(1);
					return true;
				}
			}

			return rs.getRow() != 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Looks at up to ten sub-connection slots named by the properties Conexao1Nome to
	 * Conexao10Nome. A saved <key>.wfre under the system's subConnections folder is preferred over
	 * the WFRE content stored in the property. Each failure is logged and does not stop the
	 * remaining slots.
	 */
	public void createSubconnections(WFRSystem system) throws Exception {
		for (int i = 1; i <= 10; i++) {
			ComponentProperty nameProperty = ComponentProperty.getByDescription("Conexao" + i + "Nome");
			if (nameProperty != null && system.getProperty(nameProperty).length() > 0) {
				String key = system.getProperty(ComponentProperty.getByDescription("Conexao" + i + "Nome"));
				WFREFile db0_wfre_file = null;
				File wfreFile = new File(WFRConfig.configDir() + "/saved/" + system.getFolderSettingsCode() + "/subConnections", key + ".wfre");
				if (wfreFile.exists()) {
					logger.info("SYSTEM", system.getCode(), "Obtendo conexão adicional em cache: " + wfreFile.getAbsoluteFile());
					db0_wfre_file = new WFREFile(wfreFile);
				}
				else {
					StringBuilder wfr_binary = new StringBuilder(system.getProperty(ComponentProperty.getByDescription("Conexao" + i + "WFRE")));
					db0_wfre_file = new WFREFile(wfr_binary);
					db0_wfre_file.setName(key);
				}
				try {
					// existe cache ou vai criar agora
					system.addSubConnection(createSubconnection(key, db0_wfre_file));
				} catch (Exception e) {
					logger.error("SYSTEM", system.getCode(), e);
				}
			}
		}
	}

	// conexões adiconadas posteriormente......
	public HashMap<String, DBConnection> getSubConnections() {
		if (subConnections == null)
			subConnections = new HashMap<String, DBConnection>();
		return subConnections;
	}

	/**
	 * Copies each sub-connection's original WFRE file into directoryPath and returns "name=path"
	 * pairs joined by ';'. The path is plain concatenation, so it must end with a separator:
	 * directory "/x/" and name "erp" give "erp=/x/erp.wfre". Pair order follows HashMap iteration.
	 */
	public String saveSubConnections(String directoryPath) throws Exception {
		String cons = "";
		for (@SuppressWarnings("rawtypes") Iterator it = getSubConnections().keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (cons.length() != 0)
				cons += ";";
			cons += name + "=" + directoryPath + name + ".wfre";
			getSubconnection(name).getOriginalWfreFile().saveOtherCopy(new File(directoryPath + name + ".wfre"));
		}
		return cons;
	}

	/**
	 * Any existing sub-connection under the same key is closed, with errors ignored, and replaced.
	 * The pool properties are cloned and the file name is appended to the pool id, so id "P" and
	 * file "erp" give "Perp". The new connection inherits pooling and session settings, and its
	 * metadata cache folder is the parent's folder plus the MD5 of the key.
	 */
	public DBConnection createSubconnection(String key, WFREFile file) throws Exception {
		if (subConnections == null)
			subConnections = new HashMap<String, DBConnection>();
		else if (subConnections.containsKey(key))
			try {
				subConnections.get(key).closeConnection();
			} catch (Exception e) {
			}

		DBPool.DBPoolProperties poolProperties = (DBPool.DBPoolProperties) properties.poolProperties.clone();
		poolProperties.id = properties.poolProperties.id + file.getName();
		DBConnection con = DBConnection.createConnection(file, properties.pooled, poolProperties, properties.updateSession);
		con.setKey(key);
		con.setParent(this);

		con.setMetadataCacheFolder(metadataCacheFolder + File.separatorChar + Functions.MD5AsString(key));
		con.setUseMetadataCache(useMetadataCache);
		con.setSaveMetadataCache(saveMetadataCache);

		subConnections.put(key, con);
		return con;
	}

	/**
	 * Adopts an already built connection under the key, with the same replacement, parenting and
	 * cache-folder rules as the file-based overload.
	 */
	public DBConnection createSubconnection(String key, DBConnection subcon) throws Exception {
		if (subConnections == null)
			subConnections = new HashMap<String, DBConnection>();
		else if (subConnections.containsKey(key))
			try {
				subConnections.get(key).closeConnection();
			} catch (Exception e) {
			}
		subcon.setKey(key);
		subcon.setParent(this);

		subcon.setMetadataCacheFolder(metadataCacheFolder + File.separatorChar + Functions.MD5AsString(key));
		subcon.setUseMetadataCache(useMetadataCache);
		subcon.setSaveMetadataCache(saveMetadataCache);

		subConnections.put(key, subcon);
		return subcon;
	}

	public DBConnection getDBConnection(String connectionKey) throws Exception {
		return getSubconnection(connectionKey);
	}

	public Connection getConnection(String connectionKey) throws Exception {
		return getSubconnection(connectionKey).getConnection();
	}

	/**
	 * Always resolved from the root: a sub-connection forwards to its parent. A blank key or the
	 * main-connection name returns the root; other keys must match exactly, or WFRException is
	 * thrown.
	 */
	public DBConnection getSubconnection(String key) throws Exception {
		if (parent != null) {
			return parent.getSubconnection(key);
		}
		if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(MAIN_CONNECTION))
			return this;
		else if (subConnections != null && subConnections.containsKey(key))
			return subConnections.get(key);
		else
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, key);
	}
	
	public boolean existsSubconnection(String key) throws Exception {
		if (parent != null) {
			return parent.existsSubconnection(key);
		}
		if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(MAIN_CONNECTION))
			return true;
		else if (subConnections != null && subConnections.containsKey(key))
			return true;
		else
			return false;
	}
	
	/**
	 * Closes and then recreates through create, keeping the current properties and metadata.
	 * Recreation is attempted even when closing throws. Returns whether the new connection opened.
	 */
	private boolean reconnect(){
		try{
			closeConnection();
		}
		catch(Throwable t){
			try{
				this.connection = null;
				create(properties);
				return true;
			} catch (Throwable t2){
				return false;
			}
		}
		try{
			this.connection = null;
			create(properties);
			return true;
		}
		catch(Throwable t){
			return false;
		}
	}
	
	/**
	 * Runs the metadata probe SQL through getConnection, so a pooled connection is fetched first;
	 * any Throwable means not connected.
	 */
	private boolean isConnected(){
		Statement st = null;
		try {
			st = getConnection().createStatement();
			st.execute(metadata.checkSQL());
			return true;
		} catch (Throwable t){
			return false;
		} finally {
			close(st);
		}
	}
	
	/**
	 * Runs from the root. A broken root is reconnected and sub-connections are not checked;
	 * otherwise each broken sub-connection is reconnected. Only broken entries appear, each with
	 * its reconnect result, so an empty map means all connections passed.
	 */
	public Map<String, Boolean> checkAllConnection(){
		if (parent != null) {
			return parent.checkAllConnection();
		}
		Map<String, Boolean> problems = new LinkedHashMap<String, Boolean>();
		if (!isConnected())
			problems.put(MAIN_CONNECTION, reconnect());
		else if (subConnections != null) {
			for (String key : subConnections.keySet()) {
				if (!subConnections.get(key).isConnected())
					problems.put(key, subConnections.get(key).reconnect());
			}
		}
		return problems;
	}

	/**
	 * Requires this object to hold a live connection and the argument to be a DBConnection. It
	 * forwards to the root, refuses the main-connection key, and only swaps the map entry for a
	 * key that already exists.
	 */
	public void setSubconnection(String key, Object con) throws Exception {
		if (this.connection == null || !(con instanceof DBConnection))
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION);
		DBConnection dbcon = DBConnection.class.cast(con);
		if (parent != null) {
			parent.setSubconnection(key, dbcon);
			return;
		} else if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(MAIN_CONNECTION)) {
			throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
		} else if (subConnections != null && subConnections.containsKey(key)) {
			subConnections.put(key, dbcon);
		} else
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, key);
	}

	/**
	 * Sub-connections report the root's access user.
	 */
	public WFRAccessUser getAccessUser() {
		if (parent != null) {
			return parent.getAccessUser();
		}
		return accessUser;
	}

	public void setAccessUser(WFRAccessUser accessUser) {
		this.accessUser = accessUser;
	}

	public String getAutoinc() {
		return properties.autoinc;
	}

	public void setAutoinc(String autoinc) {
		this.properties.autoinc = autoinc;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public DBConnection getParent() {
		return parent;
	}

	public void setParent(DBConnection parent) {
		this.parent = parent;
	}

	public String getInsert4MeataData() {
		return properties.insert4MeataData;
	}

	public void setInsert4MeataData(String insert4MeataData) {
		this.properties.insert4MeataData = insert4MeataData;
	}

	public String getSchemaCommand() {
		return properties.schemaCommand;
	}

	public void setSchemaCommand(String schemaCommand) {
		this.properties.schemaCommand = schemaCommand;
	}

	public List<String> getInitializeCommand() {
		return properties.initializeCommand;
	}

	public void setInitializeCommand(List<String> initializeCommand) {
		this.properties.initializeCommand = initializeCommand;
	}

	public boolean isOpenCursorOnNewPage() {
		return properties.openCursorOnNewPage;
	}

	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.properties.openCursorOnNewPage = openCursorOnNewPage;
	}

	public int getMaxPages() {
		return properties.maxPages;
	}

	public void setMaxPages(int maxPages) {
		this.properties.maxPages = maxPages;
	}

	public void controlSubConnectionsTransactions(boolean controlSubConnectionsTransactions) {
		properties.controlSubConnectionsTransactions = controlSubConnectionsTransactions;
	}

	public boolean isPooled() {
		return properties.pooled;
	}

	public void setPooled(boolean pooled) {
		this.properties.pooled = pooled;
	}

	/**
	 * Registers a requester for a pooled connection; it has no effect otherwise. The connection
	 * itself is fetched lazily by beginWork().
	 */
	public synchronized void beginWork(Object requester) {
		if (poolRequesters != null)
			poolRequesters.put(requester, requester);
	}

	/**
	 * Fetches a pooled connection only when none is held, applies the auto-commit setting, and
	 * replays the stored session when updateSession is set.
	 */
	private synchronized void beginWork() throws Exception {
		if (properties.pooled && connection == null) {
			connection = DBPool.getConnection(properties, properties.poolProperties);
			connection.setAutoCommit(properties.autocommit);
			if (properties.updateSession)
				setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
		}
	}

	/**
	 * The pooled connection is released only when the last registered requester leaves. For a
	 * non-pooled connection this calls endWork(), which acts only on pooled connections.
	 */
	public synchronized void endWork(Object requester) {
		if (poolRequesters != null) {
			poolRequesters.remove(requester);
			if (poolRequesters.isEmpty())
				endWork();
		} else {
			endWork();
		}
	}

	/**
	 * Releases sub-connections first, then closes this connection and drops the reference, so the
	 * next beginWork fetches a fresh one.
	 */
	private synchronized void endWork() {
		if (properties.pooled && connection != null) {
			if (subConnections != null) {
				for (DBConnection subCon : subConnections.values())
					subCon.endWork();
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
				}
				connection = null;
			}
		}
	}

	// comandos de teste
	public static void main(String[] args) throws Exception {
		// Manual test that opens an ODBC connection, prints the first column of a query and
		// closes.
		DBConnectionProperties properties = new DBConnectionProperties();
		properties.className = "sun.jdbc.odbc.JdbcOdbcDriver";
		properties.url = "jdbc:odbc:TesteParadox";
		properties.drivername = "ODBC";
		properties.fetchsize = -1;
		properties.autocommit = false;

		DBConnection con = new DBConnection(properties);
		ResultSet rs = con.getResultSet("select * from cidades.DB WHERE Ativo = true");
		while (rs.next())
			System.out.println(rs.getString(1));
		rs.close();
		con.closeConnection();
	}

	/**
	 * Returns a copy, so changes to it do not reach this connection. The copy's session marker is
	 * reset and its poolProperties are shared.
	 */
	public DBConnectionProperties getProperties() {
		try {
			return (DBConnectionProperties) properties.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public long getConnectionID() {
		return connectionID;
	}
	
	public String getConnectionGUID() {
		return connectionGUID;
	}

	/**
	 * All settings for one connection, mostly filled by createConnection from the database
	 * configuration. The public fields are read directly throughout DBConnection.
	 */
	public static class DBConnectionProperties implements Cloneable, Serializable {
		private static final long serialVersionUID = -191559481547978787L;

		public String hostname = "";
		public String fullHostname = "";
		public String database = "";
		public String port = "";
		public String className = "";
		public String user = "";
		public String password = "";
		public String url = "";
		public String drivername = "";
		public String dataSource = "";
		/**
		 * A fetch size of -1 means statements keep the driver's default.
		 */
		public int fetchsize = 100;
		public int timeout = 0;
		/**
		 * Passed to DriverManager.setLoginTimeout, which takes seconds.
		 */
		public int loginTimeout = 20;
		public boolean autocommit;
		public boolean caseSensitive;
		public boolean forceLowerCase;
		public boolean trimstr;
		public String generator = "";
		public String commitClausule = "";
		public String startTransactionClausule = "";
		public String rollbackTransactionClausule = "";
		public String append4MeataData = "";
		public String modify4MeataData = "";
		public String insert4MeataData = "";
		public String addCondition4MeataData = "";
		public boolean removeOrderBy4MeataData;
		public boolean useCachedResultset4Metadata;
		public String schemaCommand = "";

		public String connectionFailMessage = "";

		public List<String> initializeCommand = new ArrayList<String>();

		public String safeChars = "";
		public String escapeCharStart = "";
		public String escapeCharEnd = "";
		public String insertBeforeParameter = "";
		public String appendAfterParameter = "";
		public String autoinc = "";
		public boolean supportTransaction = true;

		public List<String> exceptForeignKey = Collections.emptyList();
		public List<String> exceptPrimaryKey = Collections.emptyList();

		public boolean pooled;
		public DBPool.DBPoolProperties poolProperties = new DBPool.DBPoolProperties();

		public int maxPages = 0;
		public boolean openCursorOnNewPage = false;
		public boolean controlSubConnectionsTransactions = false;

		public boolean updateSession;
		public String session_sys = "";
		public String session_user = "";
		public String session_name = "";
		public String session_host = "";
		public String session_ip = "";
		/**
		 * hashCode of the connection that last registered a session; -1 means none, which makes
		 * setSession register.
		 */
		public int session_connection = -1;
		public boolean dbAuthentication;

		public DBConnectionProperties() {

		}

		/**
		 * A shallow copy, so lists such as initializeCommand are shared. The session marker is
		 * reset so a connection built from the copy registers its own session.
		 */
		protected Object clone() throws CloneNotSupportedException {
			DBConnectionProperties copy = (DBConnectionProperties) super.clone();
			copy.session_connection = -1;
			copy.poolProperties = this.poolProperties; // não fazer cópia do poolProperties
			return copy;
		}
	}

	/**
	 * Only files of type "ADO" change. The Database parameter is parsed as "key=value;..." pairs.
	 * A provider starting with MSDASQL takes its database type from DatabaseConfigName, which must
	 * name an existing configuration. Any other provider takes the first configuration whose
	 * ADOProvider equals it. A clone is marked ADO only on a match, and any error logs and returns
	 * the input file.
	 */
	public static WFREFile convert(WFREFile file) {
		try {
			if (!file.getDBType().equals("ADO"))
				return file;
			WFREFile converted = (WFREFile) file.clone();
			Map<String, String> parameters = Functions.stringToMap(file.getParameter("Database"), ";", "=");
			if (parameters.containsKey("Provider")) {
				List<String> dbNames = WFRConfig.database().getGroupsNames();
				String provider = parameters.get("Provider");
				if (provider.startsWith("MSDASQL")) {
					String config = file.getParameter("DatabaseConfigName");
					if (!WFRConfig.database().exists(config))
						throw new WFRException(ExceptionMessage.ERROR_DATABASE_PARAMETER_NOT_FOUND, "DatabaseConfigName", config);
					converted.setDBType(config);
					converted.setADO(true);
				} else {
					for (String config : dbNames) {
						String val = WFRConfig.database().get(config, "ADOProvider");
						if (val.length() > 0 && provider.equals(val)) {
							converted.setDBType(config);
							converted.setADO(true);
							break;
						}
					}
				}
			}
			return converted;
		} catch (Exception e) {
			logger.error(e);
		}
		return file;
	}

	public WFREFile getWfreFile() {
		return wfreFile;
	}

	public void setWfreFile(WFREFile wfreFile) {
		this.wfreFile = wfreFile;
	}

	public WFREFile getOriginalWfreFile() {
		return originalWfreFile;
	}

	/**
	 * Set only by createConnection(WFREFile, ...); saveSubConnections relies on it for
	 * sub-connections.
	 */
	private void setOriginalWfreFile(WFREFile originalWfreFile) {
		this.originalWfreFile = originalWfreFile;
	}

	public boolean useCachedResultset4Metadata() {
		return properties.useCachedResultset4Metadata;
	}

	public boolean isTempConnection() {
		return tempConnection;
	}

	public void setTempConnection(boolean tempConnection) {
		this.tempConnection = tempConnection;
	}

	public boolean useMetadataCache() {
		return useMetadataCache;
	}

	public void setUseMetadataCache(boolean useMetadataCache) {
		this.useMetadataCache = useMetadataCache;
	}

	public void setSaveMetadataCache(boolean saveMetadataCache) {
		this.saveMetadataCache = saveMetadataCache;
	}

	/**
	 * False when no connection is held, e.g. an idle pooled connection. A connection wrapped by a
	 * pool or DataSource has another class name and also yields false.
	 */
	public boolean isMicrosoftSQLServerDriver() {
		if (connection == null)
			return false;
		return "com.microsoft.sqlserver.jdbc.SQLServerConnection".equals(connection.getClass().getCanonicalName());
	}

}

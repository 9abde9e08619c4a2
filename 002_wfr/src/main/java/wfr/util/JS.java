package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Class used to get JS files and archive their respective hashes.
 * 
 * 
 */
public class JS {

	/**
	 * Semaphore to secure the thread
	 */
	private static Object semaphore = new Object();

	/**
	 * Bool that defines already loaded
	 */
	private static boolean loaded = false;

	/**
	 * Hash suffix by JS path
	 */
	private static Map<String, String> paths = Collections.synchronizedMap(new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));

	/**
	 * Logger to jsHash
	 */
	private static Logger logger = Logger.getLogger(JS.class);

	/**
	 * Load JS file hashes.
	 */
	public static void load() {

		if (!loaded) {

			synchronized (semaphore) {

				// Checked again inside the lock so that concurrent first callers load only once.
				if (!loaded) {

					// try to load jss hash from file
					if (loadFromFile(new File(WFRConfig.dir() + "/cacheJsHash/cacheJsHash.properties")) == false) {

						// No cache file, or it could not be read: hash every .js file under the
						// application directory.
						logger.debug("Extraindo MD5 dos arquivos JS...");

						List<File> jsFiles = new ArrayList<File>();
						getJSFiles(new File(WFRConfig.dir()), jsFiles);

						// get an hash for each js
						for (File jsFile : jsFiles) {
							createFileHash(jsFile);
						}

						// if javascript hash cache folder exists, cache javascript
						// hashes
						if (new File(WFRConfig.dir() + "/cacheJsHash/").exists()) {

							// The cache is written only when its directory already exists.
							saveToFile(new File(WFRConfig.dir() + "/cacheJsHash/cacheJsHash.properties"));
						}
					}

					// Set even if some files failed to hash, so load never runs again.
					loaded = true;
				}
			}
		}
	}

	/**
	 * 
	 * @param file to be load
	 */
	private static boolean loadFromFile(File file) {

		synchronized (semaphore) {
			try {

				if (!file.exists()) {
					return false;
				}

				logger.debug("Obtendo MD5 dos arquivos JS de '" + file.getAbsolutePath() + "'...");

				Properties props = new Properties();
				FileInputStream is = new FileInputStream(file);

				try {
					props.load(is);

					for (Object k : props.keySet()) {
						// Cached keys hold ${dir} in place of the application directory. Expanding
						// it and normalising backslashes makes them match the keys built by
						// createFileHash.
						paths.put(k.toString().replace("${dir}", WFRConfig.dir()).replace("\\", "/"), props.get(k).toString());
					}

				} finally {
					is.close();
				}

				return true;
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
		}
	}

	/**
	 * Saves javascript files hashes to file.
	 * 
	 * @param file to save cache
	 */
	public static boolean saveToFile(File file) {

		synchronized (semaphore) {
			try {

				logger.debug("Salvando MD5 dos arquivos JS para '" + file.getAbsolutePath() + "'...");

				if (file.exists()) {
					// The old cache is deleted first, so a failed write leaves no cache and the
					// next load hashes again.
					file.delete();
				}

				Properties props = new Properties();
				for (Object k : paths.keySet()) {
					props.put(k.toString().replace(WFRConfig.dir().replace("\\", "/"), "${dir}"), paths.get(k));
				}

				file.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(file);
				try {
					props.store(os, "");
				} finally {
					os.close();
				}

				return true;
			} catch (Exception e) {
				logger.error(e);
				return false;
			}
		}
	}

	/**
	 * Creates the hash suffix of a file and registers it under the file's paths.
	 * 
	 * @param jsFile to load
	 * @return the hash suffix
	 */
	private static String createFileHash(File jsFile) {

		String hash = null;
		String jsTrash;
		synchronized (semaphore) {
			// Starts as a random GUID so a file whose signature fails still gets a suffix.
			hash = RandomGUID.newGUID();
			try {
				hash = Functions.getSignatureFromFile(jsFile);
			} catch (Exception e) {
				logger.error("SYSTEM", "GER", e);
			}

			if (hash.length() == 0) {
				hash = RandomGUID.newGUID();
			}

			jsTrash = "?hash=" + hash;

			// Registered under three keys: the absolute path, the path relative to the application
			// directory, and the path under the servlet context name. getPath can then match any
			// of these forms, ignoring case.
			paths.put(jsFile.getAbsolutePath().replace('\\', '/'), jsTrash);
			paths.put(jsFile.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), jsTrash);
			paths.put("/" + WFRConfig.getServletContextName() + "/" + jsFile.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), jsTrash);

		}

		return jsTrash;
	}

	/**
	 * Retrieves all the files with extension '.js' within a folder
	 * 
	 * @param dir directory
	 * @param jsList JS List
	 */
	private static void getJSFiles(File dir, List<File> jsList) {

		File[] fs = dir.listFiles();

		if (fs != null && jsList != null) {

			for (File f : fs) {

				if (f.isDirectory()) {
					getJSFiles(f, jsList);
				} else if (f.getName().endsWith(".js")) {
					jsList.add(f);
				}
			}
		}
	}

	/**
	 * @param path to check if it is in hash cache to avoid cache
	 * @return the path given
	 */
	public static String getPath(String path) {

		// A path that already has a query string is returned unchanged.
		if (!path.contains("?")) {

			path = path.replace('\\', '/');

			String jsTrash = "";

			if (JS.paths.containsKey(path)) {

				jsTrash = JS.paths.get(path);
				return path + (jsTrash != null ? jsTrash : "");

			}// Tries to recharge a Js if it is not in the list of files.
			else {

				// An unknown path is hashed on demand, resolved against the application directory.
				reloadHash(path);
				jsTrash = JS.paths.get(path);
				return path + (jsTrash != null ? jsTrash : "");
			}
		} else {
			return path;
		}
	}

	/**
	 * Reload a Md5 file to cache
	 * 
	 * @param path to be reload
	 */
	public static void reloadHash(String path) {

		JS.createFileHash(new File(Functions.fixPath(WFRConfig.dir() + File.separatorChar + path)));

	}
}

/*
 * Static helper toolbox for the Webrun runtime. It covers tokenising and joining strings, lists
 * and maps; file and folder I/O, with optional mirroring of files in the fr_arquivo table under a
 * per-path StringSemaphore; escaping for JavaScript, HTML and XML; JDBC parameter binding; date
 * and number parsing; javac compilation; cookies, CSRF tokens and configuration flags. Class
 * initialisation fills the extension-to-MIME table and the forbidden SQL keyword list, and calls
 * acceptSSL(). Folder, OS, platform, class-folder and drive values are computed on first request
 * and kept in static fields. Error reporting runs from formatFinalException or showException
 * through handleUserErrorMessage and the getInteractionErrorMessage overloads. It ends in
 * JavaScript produced by getNewErrorMessage or an interactionError call, with text escaped by
 * stringToJs.
 */
package wfr.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.sun.tools.javac.Main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeType;
import org.apache.tools.ant.DirectoryScanner;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.json.JSONObject;
import org.json.XML;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.owasp.encoder.Encode;
import org.xml.sax.InputSource;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessFormDeniedException;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.HTMLInterface.HTMLConstants;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLError;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;

public class Functions {
    /**
     * Shared logger for every method here; most calls pass "SYSTEM" and a system code before the
     * message, matching the wfr logger's signature.
     */
    private static Logger logger = Logger.getLogger(Functions.class);

    public static BridgedFunctions BRIDGED_FUNCTIONS;

    /**
     * Compiled once at class load and reused on every isGUID call, so matching costs no
     * recompilation; filterPattern below is reused the same way by validateFilterInForm and is
     * case-insensitive and multiline.
     */
    private static Pattern guidPattern = Pattern.compile("");
    private static Pattern filterPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Extension-to-MIME table read by getContentType; it is filled only in the static block below,
     * and a later put for an existing key replaces the earlier value, as HashMap.put does.
     */
    private static HashMap<String, String> contentType = new HashMap<>();

    static {
        //Texto
        contentType.put("", "text/javascript;charset=" + Settings.CHARSET);

        //Imagem
        contentType.put("pdf", "application/pdf");
        contentType.put("jpg", "image/jpeg");
        contentType.put("gif", "image/gif");
        contentType.put("png", "image/png");
        //Texto
        contentType.put("", "text/html");
        contentType.put("html", "text/html");
        contentType.put("txt", "text/plain");
        contentType.put("xml", "text/xml");
        contentType.put("css", "text/css");
        // Running acceptSSL() inside the static initialiser means the JVM-wide default HTTPS
        // socket factory is replaced the first time any member of Functions is touched, before any
        // URL helper here opens a connection.
        acceptSSL();
    }

    //Comando não suportado
    private static ArrayList<String> checkCommand = new ArrayList<>();

    static {
        // checkInvalidCommand upper-cases the command and rejects it when any entry occurs as a
        // substring, so each keyword is listed after ';', after a space and bare; for example
        // "SELECT 1;UPDATE T SET A=1" contains ";UPDATE " and is refused.
        checkCommand.add(";UPDATE ");
        checkCommand.add(" UPDATE ");
        checkCommand.add("UPDATE ");
        checkCommand.add(";INSERT ");
        checkCommand.add(" INSERT ");
        checkCommand.add("INSERT ");
        checkCommand.add(";DROP ");
        checkCommand.add(" DROP ");
        checkCommand.add("DROP ");
        checkCommand.add(";DELETE ");
        checkCommand.add(" DELETE ");
        checkCommand.add("DELETE ");
        checkCommand.add(";TRUNCATE ");
        checkCommand.add(" TRUNCATE ");
        checkCommand.add("TRUNCATE ");
        checkCommand.add(";CREATE ");
        checkCommand.add(" CREATE ");
        checkCommand.add("CREATE ");
        checkCommand.add(";ALTER TABLE ");
        checkCommand.add(" ALTER TABLE ");
        checkCommand.add("ALTER TABLE ");
        checkCommand.add(";RENAME ");
        checkCommand.add(" RENAME ");
        checkCommand.add("RENAME ");
        checkCommand.add(";GRANT ");
        checkCommand.add(" GRANT ");
        checkCommand.add("GRANT ");
    }

    /**
     * Lazily filled caches: each stays null until its getter first computes it and is then
     * returned as is on later calls; setClassFolder and setSourceFolder can overwrite CLASS_FOLDER
     * and SOURCE_FOLDER at any time.
     */
    private static String SYSTEM_FOLDER = null;
    private static String USER_FOLDER = null;
    private static String SHARED_FOLDER = null;
    private static String TEMP_FOLDER = null;
    private static String SO = null;
    /**
     * -1 means platform() has not run yet; after the first call it holds JAVA or DOTNET for the
     * rest of the process.
     */
    private static int PLATFORM = -1;
    public final static int JAVA = 1;
    public final static int DOTNET = 2;
    private static String SOURCE_FOLDER = null;
    private static String CLASS_FOLDER = null;
    private static String DRIVE = null;
    /**
     * Alternative one captures the text between the first and last pipe as group 1 (greedy, so
     * "|a|b|" gives "a|b"); alternative two captures everything after a lone pipe as group 2;
     * DOTALL lets both span line breaks. "Erro |Saldo insuficiente| em X" yields group 1 "Saldo
     * insuficiente".
     */
    public final static Pattern USER_ERROR_MESSAGE_PATTERN = Pattern.compile("(?:\\|(.+)\\|)|(?:\\|(.+))", Pattern.DOTALL);
    /**
     * -1 marks the counter as unseeded; generateTempFile seeds it from a random 16-bit value on
     * first use and increments it on every call.
     */
    private static int tmpCounter = -1;
    private static final String WEBRUN_SELECTED_SYSTEM_COOKIE = "WebrunSelectedSystem";

    /**
     * Converte uma string em uma lista de strings baseado nos separators
     *
     * @param text String
     * @param separators String
     * @return List
     */
    public static List<String> stringToList(String text, String separators, String ignoreValues) {
        // ignoreValues is a regular expression; each match is replaced by the whole separators
        // string before tokenising, so stringToList("a|b;c", ";", "\\|") tokenises "a;b;c" into
        // [a, b, c]. A null text is passed on unchanged and yields an empty list.
        if (text != null) {
            return stringToList(text.replaceAll(ignoreValues, separators), separators);
        } else {
            return stringToList(text, separators);
        }
    }

    public static List<String> stringToList(String text, String separators) {
        // Delegates with upperCase false, so tokens keep their original case.
        return stringToList(text, separators, false);
    }

    public static List<String> stringToList(String text, String separators, boolean upperCase) {
        List<String> result = new ArrayListCI<>();
        
        if (text != null) {
            // StringTokenizer treats every character of separators as its own delimiter and never
            // returns empty tokens; the text is trimmed first and each token again, so "a ; ;b"
            // with ";" gives [a, b].
            StringTokenizer tokenizer = new StringTokenizer(text.trim(), separators);
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                
                if (token.length() > 0) {
                    // Exactly one trailing comma is cut: with separators ";" the text "x,;y" gives
                    // [x, y], while "x,," gives "x,".
                    if (token.endsWith(",")) {
                        token = token.substring(0, token.length() - 1);
                    }
                    if (upperCase) {
                        token = token.toUpperCase();
                    }
                    result.add(token);
                }
            }
        }
        
        return result;
    }

    public static String getFileExtension(File file) {
        // Returns everything after the last '.' in the absolute path, trimmed; when the path has
        // no dot, lastIndexOf gives -1 and the whole absolute path comes back.
        String absolutePath = file.getAbsolutePath();
        return absolutePath.substring(absolutePath.lastIndexOf(".") + 1).trim();
    }

    /**
     * Converte uma string em uma lista de strings baseado nos separators
     *
     * @param text String
     * @param separators String
     * @return List
     */
    public static List<String> clearStringToList(String text, String separators) {
        // Same tokenising as stringToList but without the trailing-comma cut or upper-casing, and
        // the result is a plain ArrayList.
        List<String> result = new ArrayList<>();

        if (text != null) {
            StringTokenizer tokenizer = new StringTokenizer(text.trim(), separators);

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();

                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }

        return result;
    }

    /**
     * Converte uma lista em uma string baseado no separator
     *
     * @param list List
     * @param separator String
     * @return String
     */
    public static String listToString(List<?> list, String separator) {
        // Items are trimmed, null items become empty strings, and the separator goes only between
        // items: [" a ", null, "b"] with "," gives "a,,b"; an empty list gives "".
        String result = "";

        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                result += separator;
            }
            Object item = list.get(i);
            result += (item == null ? "" : item.toString()).trim();
        }

        return result;
    }

    /**
     * * Converte uma coleção de entries em uma string
     * @param map Map
     * @param keyValueSeparator String
     * @param entrySeparator String
     * @return String
     */
    public static String mapToString(Map<?, ?> map, String keyValueSeparator, String entrySeparator) {
        // Keys are copied into an array first so the entry separator can be left off after the
        // last one; order is the map's own iteration order, e.g. {a=1, b=2} with "=" and "&" gives
        // "a=1&b=2".
        Object[] keys = map.keySet().toArray();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            result.append(key).append(keyValueSeparator).append(map.get(key));
            if (i != keys.length - 1) {
                result.append(entrySeparator);
            }
        }
        return result.toString();
    }

    public static Map<String, String> stringToMap(String text, String itemSeparator, String keyValueSeparator, String replaceValues) {
        if (text != null) {
            // replaceValues is a regex whose matches become itemSeparator before the split; a null
            // text falls through to the three-argument form and gives an empty map.
            return stringToMap(text.replaceAll(replaceValues, itemSeparator), itemSeparator, keyValueSeparator);
        } else {
            return stringToMap(text, itemSeparator, keyValueSeparator);
        }
    }

    public static Map<String, String> stringToMap(String text, String itemSeparator, String keyValueSeparator) {
        return stringToMap(text, itemSeparator, keyValueSeparator, false);
    }

    public static Map<String, String> stringToMap(String text, String itemSeparator, String keyValueSeparator, boolean upperCase) {
        // Items come from stringToList, so they are trimmed and lose one trailing comma; each item
        // is then split at its first '=' character.
        List<String> list = stringToList(text, itemSeparator);
        // CASE_INSENSITIVE_ORDER makes lookups ignore case and keeps keys sorted; putting "Nome"
        // after "NOME" replaces the value but keeps the first key's spelling.
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (int i = 0; i < list.size(); i++) {
            String token = list.get(i);
            String key = "";
            String value = "";
            // "a=b=c" gives key "a" with value "b=c"; "flag" with no '=' gives key "flag" with
            // value "".
            int index = token.indexOf("=");
            if (index != -1) {
                key = token.substring(0, index);
                value = token.substring(index + 1);
            } else {
                key = token;
            }
            // An item starting with '=' has an empty key and is skipped entirely.
            if (key.length() > 0) {
                map.put((upperCase ? key.toUpperCase() : key), value);
            }
        }

        return map;
    }

    public static List<String> resultSetToList(ResultSet rsData, List<String> listFeld) throws Exception {
        // Reads each named column from the row the result set is currently on, via getString, in
        // listFeld order; the caller must already have called next() and received true.
        List<String> fieldslistValues = new ArrayList<>();

        for (int i = 0; i < listFeld.size(); i++) {
            fieldslistValues.add(rsData.getString(listFeld.get(i)));
        }

        return fieldslistValues;
    }

    /**
     * Converte duas listas em um string representando um map
     *
     * @param fields List
     * @param values List
     * @return String
     */
    public static String listToMapString(List<?> fields, List<?> values, String keyValueSeparator) {
        // Entries are always joined with ';' whatever keyValueSeparator is; values is indexed in
        // step with fields, so it must have at least as many items. [a, b] and [1, 2] with "="
        // give "a=1;b=2".
        String ret = "";

        for (int i = 0; i < fields.size(); i++) {
            if (ret.length() > 0) {
                ret += ";";
            }
            ret += fields.get(i) + keyValueSeparator + values.get(i);
        }

        return ret;
    }

    /**
     * Criptografa a string text
     *
     * @param text String
     */
    public static String encrypt(String text) {
        // Additive byte scheme over the Settings.CHARSET bytes of text, keyed by the literal
        // below; dencrypt walks the same indexes and subtracts. Any exception, including a null
        // text, makes the method return "".
        try {
            String x = "ENCRYPTION_KEY";

            byte[] by = text.getBytes(Settings.CHARSET);
            byte[] bx = x.getBytes(Settings.CHARSET);

            char[] sToChar = text.toCharArray();

            int y = 0;
            int tamA = by.length;
            int tamB = bx.length;

            // Step i rewrites byte i-1, so the loop ending at i = tamA-2 leaves the last two bytes
            // of the text unchanged, and a text of one or two bytes comes back with no change.
            for (int i = 0; i <= tamA - 2; i++) {
                if (i != 0) {
                    byte bt = by[i - 1];
                    byte btok = 0;

                    // When y is 0, btok stays 0 and that byte is left as is; otherwise key byte
                    // y-1 is added. Trace: i=1 adds bx[0] to by[0], i=2 adds bx[1] to by[1], and
                    // so on.
                    if (y != 0) {
                        btok = bx[y - 1];
                    }

                    by[i - 1] = (byte) (bt + btok);
                    sToChar[i - 1] = (char) (bt + btok);
                }
                y++;

                // y wraps to 0 on reaching tamB-1, so key bytes 0..tamB-3 are used in a cycle of
                // tamB-1 steps that includes one zero step; the (byte) cast above wraps sums past
                // 127.
                if (y == tamB - 1) {
                    y = 0;
                }
            }

            return new String(by, Settings.CHARSET);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decriptografa a string text
     *
     * @param text String
     */
    public static String dencrypt(String text) {
        // A null text yields "" before any work; otherwise it mirrors encrypt step for step,
        // subtracting the same key byte from the same position, so every byte encrypt changed is
        // reversed.
        try {
            if (text == null) {
                return "";
            }

            String x = "ENCRYPTION_KEY";
            byte[] by = new String(text).getBytes(Settings.CHARSET);
            byte[] bx = x.getBytes(Settings.CHARSET);

            int y = 0;
            int tamA = by.length;
            int tamB = bx.length;

            // Same loop bounds as encrypt: the last two bytes are not touched, matching what
            // encrypt left alone.
            for (int i = 0; i <= tamA - 2; i++) {
                if (i != 0) {
                    byte bt = by[i - 1];
                    byte btok = 0;
                    if (y != 0) {
                        btok = bx[y - 1];
                    }
                    by[i - 1] = (byte) (bt - btok);
                }
                y++;
                if (y == tamB - 1) {
                    y = 0;
                }
            }

            return new String(by, Settings.CHARSET);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Descriptografa str usando o algoritmo XOR
     *
     * @param inputString Passa a String cifrada
     * @return Retorna a String decifrada
     */
    public static String xorDecrypt(String inputString) throws Exception {
        byte[] sb = inputString.getBytes();
        byte[] key = "".getBytes();
        // y starts at -1 so the first pass raises it to 0; each byte is XORed with key[y], and y
        // wraps to 0 once it reaches the key length. Both conversions use the platform default
        // charset.
        int y = -1;
        for (int i = 0; i < sb.length; i++) {
            y++;
            if (y >= key.length) {
                y = 0;
            }
            sb[i] = (byte) ((int) sb[i] ^ (int) key[y]);
        }
        return new String(sb);
    }

    /**
     * Indica se o arquivo existe
     *
     * @param fileName String
     * @return boolean
     */
    public static boolean exists(String fileName) {
        return new File(fileName).exists();
    }

    /**
     * Retorna o caminho para a pasta de sistema o path é finalizado sem File.separator (/)
     *
     * @return String
     */
    public static String systemFolder() {
        //Utilizando propriedade do java
        if (SYSTEM_FOLDER == null) {
            // On Windows it prefers %SystemRoot%/system32 when that folder exists, else
            // %SystemRoot%/system; on Linux it is set from the literal below. On any other OS the
            // field stays null, so every call re-checks and returns null.
            if (isWindows()) {
                //No windows, vamos utilizar a pasta system32, caso exista, este será a pasta do sistema
                if (exists(System.getenv("SystemRoot") + "/system32")) {
                    SYSTEM_FOLDER = System.getenv("SystemRoot") + "/system32";
                } else {
                    SYSTEM_FOLDER = System.getenv("SystemRoot") + "/system";
                }
            } else if (isLinux()) {
                SYSTEM_FOLDER = "";
            }
        }

        return SYSTEM_FOLDER;
    }

    /**
     * Retorna o caminho para a pasta de usuario O path é finalizado sem File.separator (/)
     *
     * @return String
     */
    public static String userFolder() {
        //Utilizando propriedade do java
        if (USER_FOLDER == null) {
            // user.home with one trailing separator removed; on Linux a home of "/" becomes "",
            // which is why sharedFolder also tests for an empty result.
            USER_FOLDER = System.getProperty("user.home");
            //Verificar se não contém no final File.seperator oposto do solicitado
            if (USER_FOLDER.endsWith(File.separator)) {
                USER_FOLDER = USER_FOLDER.substring(0, USER_FOLDER.length() - 1);
            }
        }

        return USER_FOLDER;
    }

    /**
     * Retorna a pasta compartilhada o path é finalizado sem File.separator (/)
     *
     * @return String
     */
    public static String sharedFolder() {
        //No linux não existe pasta compartilhada, colocar o do usuario
        if (SHARED_FOLDER == null) {
            // Windows uses ALLUSERSPROFILE; Linux uses the user folder, falling back to the temp
            // folder when that is "/" or empty; any other OS uses the temp folder directly.
            if (isWindows()) {
                SHARED_FOLDER = System.getenv("ALLUSERSPROFILE");
            } else if (isLinux()) {
                //Se o path for / vamos colocar temporaryFolder
                SHARED_FOLDER = userFolder();
                if (SHARED_FOLDER.equals("/") || SHARED_FOLDER.length() == 0) {
                    SHARED_FOLDER = temporaryFolder();
                }
            } else {
                SHARED_FOLDER = temporaryFolder();
            }

            //Verificar se não contém no final File.seperator
            if (SHARED_FOLDER.endsWith(File.separator)) {
                SHARED_FOLDER = SHARED_FOLDER.substring(0, SHARED_FOLDER.length() - 1);
            }
        }

        return SHARED_FOLDER;
    }

    /**
     * Retorna o caminho para a pasta temporaria O path é finalizado sem File.separator (/)
     *
     * @return String
     */
    public static String temporaryFolder() {
        if (TEMP_FOLDER == null) {
            // java.io.tmpdir with a single trailing separator removed, e.g. "/tmp/" becomes
            // "/tmp"; callers append their own separator.
            TEMP_FOLDER = System.getProperty("java.io.tmpdir");
            //Verificar se não contém no final File.seperator
            if (TEMP_FOLDER.endsWith(File.separator)) {
                TEMP_FOLDER = TEMP_FOLDER.substring(0, TEMP_FOLDER.length() - 1);
            }
        }

        return TEMP_FOLDER;
    }

    /**
     * Retorna o nome do sistema operacional em que está executando
     *
     * @return String
     */
    public static String so() {
        if (SO == null) {
            // os.name is cut at its first space: "Windows 10" becomes "Windows", "Mac OS X"
            // becomes "Mac", "Linux" is unchanged. isWindows and isLinux compare this value
            // ignoring case.
            SO = System.getProperty("os.name");
            if (SO.indexOf(' ') > -1) {
                SO = SO.substring(0, SO.indexOf(' '));
            }
        }

        return SO;
    }

    public static int platform() {
        if (PLATFORM == -1) {
            // Detection rests on one exact java.vendor string: that value selects DOTNET, and any
            // other vendor, or a vendor differing only in case, selects JAVA.
            if (System.getProperty("java.vendor").equals("Jeroen Frijters")) {
                PLATFORM = DOTNET;
            } else {
                PLATFORM = JAVA;
            }
        }

        return PLATFORM;
    }

    public static String platformName() {
        // Any platform value other than JAVA is reported as ".Net".
        if (platform() == JAVA) {
            return "Java";
        } else {
            return ".Net";
        }
    }

    public static boolean isJavaPlatform() {
        return platform() == JAVA;
    }

    public static boolean isDotNetPlatform() {
        return platform() == DOTNET;
    }

    /**
     * Verifica se o sistema operacional é Windows
     *
     * @return boolean
     */
    public static boolean isWindows() {
        return so().equalsIgnoreCase("Windows");
    }

    /**
     * Verifica se o sistema operacional é Linux
     *
     * @return boolean
     */
    public static boolean isLinux() {
        return so().equalsIgnoreCase("Linux");
    }

    /**
     * Retorna o caminho para os fontes das regras
     *
     * @return String
     */
    public static String rulesSourceFolder() {
        if (SOURCE_FOLDER == null) {
            // Built from WFRConfig.dir() on first call and cached; setSourceFolder replaces the
            // cached value.
            SOURCE_FOLDER = WFRConfig.dir() + "/src";
        }
        return SOURCE_FOLDER;
    }

    public static String classFolder() {
        if (CLASS_FOLDER == null) {
            // Looks up the folder of this class without requiring the file to exist; a failure
            // yields null, which leaves the cache empty so the next call retries.
            CLASS_FOLDER = classFolder(Functions.class, false);
        }
        return CLASS_FOLDER;
    }

    public static void setClassFolder(String classFolder) {
        CLASS_FOLDER = classFolder;
    }

    public static void setSourceFolder(String sourceFolder) {
        SOURCE_FOLDER = sourceFolder;
    }

    public static String classFolder(Class<?> clazz) {
        return classFolder(clazz, true);
    }

    public static String classFolder(Class<?> clazz, boolean checkFileExists) {
        String fileName = "";
        try {
            // Any exception from WebrunClassLoader is logged and turned into a null result instead
            // of being thrown.
            fileName = WebrunClassLoader.classFolder(clazz, checkFileExists);
        } catch (Exception e) {
            logger.error(e);
            fileName = null;
        }
        return fileName;
    }

    /**
     * Ajusta o caminho para utilizar o separator do so
     *
     * @param arg String
     * @return String
     */
    public static String adjustPath(String arg) {
        // Both '\' and '/' become the OS separator, so "a\\b/c" is "a/b/c" on Linux and "a\\b\\c"
        // on Windows.
        return arg.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    /**
     * Retorna a drive caso seja windows, no linux retorna vazio
     *
     * @return String
     */
    public static String drive() {
        if (DRIVE == null) {
            if (so().equalsIgnoreCase("windows")) {
                // Takes the first two characters of the class folder, e.g. "C:" from
                // "C:/app/WEB-INF/classes"; cached, and "" on non-Windows systems.
                DRIVE = classFolder().substring(0, 2);
            } else {
                DRIVE = "";
            }
        }

        return DRIVE;
    }

    /**
     * Substitui as barras invertidas do caminho por barras normais
     *
     * @param arg String
     * @return String
     */
    public static String fixPath(String arg) {
        // LITERAL makes the single backslash a plain character instead of a regex escape; every
        // backslash becomes '/', e.g. "C:\\a\\b" gives "C:/a/b", and text without one is returned
        // as is.
        Pattern p = Pattern.compile("\\", Pattern.LITERAL);
        Matcher m = p.matcher(arg);
        if (m.find()) {
            return m.replaceAll("/");
        } else {
            return arg;
        }
    }

    /**
     * Retorna a data no formato padrão do Webrun
     *
     * @return String
     */
    public static String date() {
        // A new SimpleDateFormat is built per call, so no formatter instance is shared between
        // threads; the pattern comes from the current thread's Resources.
        return new SimpleDateFormat(Resources.getThreadResources().getDatePattern()).format(new java.util.Date());
    }

    /**
     * Executa comando através de outro shell, sem informar o resultado pro usuário
     *
     * @param command String
     */
    public static void exec(String command) {
        // Fire-and-forget delegation to WebrunShell; exec2 below returns the command's output
        // instead.
        WebrunShell.exec(command);
    }

    /**
     * Executa comando através de outro shell, informando o resultado pro usuário
     *
     * @param command String
     * @throws Exception
     */
    public static String exec2(String command) throws Exception {
        return WebrunShell.exec2(command);
    }

    public static String execCommandAsList(String commandList) throws Exception {
        return WebrunShell.execCommandAsList(commandList);
    }

    /**
     * Obtem o arquivo no path path especificado
     *
     * @param path String
     * @return StringBuffer
     */
    public static StringBuffer getFileContent(String path) {
        StringBuffer result = new StringBuffer();
        DataInputStream inputStream = null;
        FileInputStream fsInputStream = null;

        try {
            // Read failures are logged and whatever was read so far is returned; the method never
            // throws and never returns null.
            fsInputStream = new FileInputStream(path);
            inputStream = new DataInputStream(fsInputStream);
            byte[] buff = new byte[254];
            // Loops while available() reports bytes, reading 254-byte chunks.
            while (inputStream.available() != 0) {
                int offset = inputStream.read(buff);
                // ISO-8859-1 maps each byte to exactly one char, so chunk boundaries cannot split
                // a character and the bytes can be rebuilt losslessly with the same charset.
                result.append(new String(buff, 0, offset, "ISO-8859-1"));
            }
        } catch (java.lang.Exception e) {
            logger.error("SYSTEM", "", e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (java.io.IOException e) { /* nao faz nada */ }
            }
            if (fsInputStream != null) {
                try {
                    fsInputStream.close();
                } catch (java.io.IOException e) { /* nao faz nada */ }
            }
        }

        return result;
    }

    public static StringBuffer getFileContent(java.io.FileInputStream fsInputStream) {
        StringBuffer result = new StringBuffer();
        DataInputStream inputStream = null;

        try {
            // Wraps the caller's stream and, in the finally below, closes it through the
            // DataInputStream; the caller must not reuse the stream afterwards.
            inputStream = new DataInputStream(fsInputStream);
            byte[] buff = new byte[254];

            while (inputStream.available() != 0) {
                int offset = inputStream.read(buff);
                // Chunks are decoded with the platform default charset, unlike the path-based
                // overload, which uses ISO-8859-1.
                result.append(new String(buff, 0, offset));
            }
        } catch (java.lang.Exception e) {
            logger.error("SYSTEM", "", e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String getBase64File(String arq) throws Exception
    {
        // Loads the whole file into memory through getBytesFromFile, then Base64-encodes it;
        // missing or unreadable files propagate the exception.
        byte[] buff = Functions.getBytesFromFile(arq);
        return Base64Encoder.encode(buff);
    }

    public static byte[] getFromBase64(String codifiedString)
    {
        byte[] bytes = null;
        // null or "" yields null rather than an empty array.
        if (codifiedString != null && !codifiedString.equals(""))
        	bytes = Base64Decoder.decodeToBytes(codifiedString);
        return bytes;
    }

    public static String getStringFromBase64(String codifiedString)
    {
        String ret = null;
        if (codifiedString == null || codifiedString.length() <= 0)
            return ret;

        try
        {
            // On Linux the bytes are decoded explicitly with Settings.CHARSET; elsewhere
            // Base64Decoder.decode does its own conversion. Any decoding exception is swallowed
            // and null returned.
            if (Functions.isLinux())
                ret = new String(Base64Decoder.decodeToBytes(codifiedString), Settings.CHARSET);
            else
                ret = Base64Decoder.decode(codifiedString);
        }
        catch (Exception ex) { }
        return ret;
    }

    public static String encodeStringToBase64(String codifiedString)
    {
        if (codifiedString == null)
            return null;

        return Base64Encoder.encode(codifiedString);
    }

    public static String encodeStringToBase64(byte[] codifiedString)
    {
        if (codifiedString == null)
            return null;

        return Base64Encoder.encode(codifiedString);
    }

    /** Cipher of .wfre files (used both ways); it is not part of these sources, so .wfre files are refused. */
    public static byte[] fileDescrypt(byte[] bytes)
    {
        // Every call throws UnsupportedOperationException regardless of input, so any caller
        // reading or writing .wfre content receives that exception.
        throw new UnsupportedOperationException(".wfre files can't be read or written in this build: their cipher is not in the sources");
    }

    public static byte[] getBytesFromFile(String fileName) throws Exception
    {
        File file = new File(fileName);
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);

            // The buffer is sized from file.length() cast to int, and the loop keeps reading until
            // it is full or read() reports end of stream.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
            {
                offset += numRead;
            }

            // A short read, such as a file that shrank while being read, raises WFRException with
            // the file name; a missing file fails earlier with FileNotFoundException.
            if (offset < bytes.length)
            {
                throw new WFRException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, file.getName());
            }

            return bytes;
        }
        finally
        {
            if (is != null)
                is.close();
        }
    }

    public static void saveBytesToFile(StringBuffer bytes, String fileName) throws IOException
    {
        saveBytesToFile(bytes.toString(), fileName);
    }

    public static void saveBytesToFile(StringBuilder bytes, String fileName) throws IOException
    {
        saveBytesToFile(bytes.toString(), fileName);
    }
    
    public static void saveBytesToFile(String bytes, String fileName) throws IOException
    {
        saveBytesToFile(bytes.getBytes(Settings.CHARSET), fileName);
    }

    /**
     * String, StringBuilder and StringBuffer overloads all funnel here after encoding with
     * Settings.CHARSET; this overload overwrites, and the appendBytesToFile family below passes
     * append=true to the same method.
     */
    public static void saveBytesToFile(byte[] bytes, String fileName) throws IOException
    {
        saveBytesToFile(bytes, fileName, false);
    }

    public static void appendBytesToFile(StringBuilder bytes, String fileName) throws IOException
    {
        appendBytesToFile(bytes.toString(), fileName);
    }
    
    public static void appendBytesToFile(StringBuffer bytes, String fileName) throws IOException
    {
        appendBytesToFile(bytes.toString(), fileName);
    }

    public static void appendBytesToFile(String bytes, String fileName) throws IOException
    {
        appendBytesToFile(bytes.getBytes(Settings.CHARSET), fileName);
    }

    public static void appendBytesToFile(byte[] bytes, String fileName) throws IOException
    {
        saveBytesToFile(bytes, fileName, true);
    }

    public static void saveBytesToFile(byte[] bytes, String fileName, boolean append) throws IOException
    {
        // Parent directories are created first; mkdirs' result is not checked, so an already
        // existing folder is fine and a failure only surfaces when the stream opens.
        File file2create = new File(new File(fileName).getParent());
        
        file2create.mkdirs();
        InputStream is = null;
        OutputStream os = null;
        try
        {
            int byteCount = 0;
            is = new ByteArrayInputStream(bytes);
            // append=true adds to the end of an existing file; false truncates it first.
            os = new FileOutputStream(fileName, append);

            byte[] byBuff = new byte[1024];
            int bytesRead = 0;
            // Copies through a 1 KB buffer until read() returns -1; both streams are closed in
            // finally even when a write fails.
            while ((bytesRead = is.read(byBuff)) >= 0)
            {
                os.write(byBuff, 0, bytesRead);
                byteCount += bytesRead;
            }
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

    public static File getDBFile(WFRSystem system, DBConnection conn, String fileName, boolean isDotNetRule)
    {
        return getDBFile(system, conn, fileName, isDotNetRule, true);
    }
    
    public static File getDBFile(WFRSystem system, DBConnection conn, String fileName, boolean isDotNetRule, boolean defineLastModify)
    {
        // .NET rules get null immediately, with no file or database access.
        if (isDotNetRule)
            return null;

        //Substituir as barras invertidas por normais.
        fileName = fileName.replace('\\', '/');

        // The path is normalised to forward slashes before use, so "C:\\a" and "C:/a" share one
        // semaphore and one fr_arquivo row; the semaphore is released in the finally below on
        // every path.
        StringSemaphore.acquire(fileName, 10000);
        try
        {
            File file = new File(fileName);

            // The database is consulted only when the system reports that fr_arquivo exists;
            // otherwise the local file alone decides.
            if (system.getFileTableExists())
            {
                long lastModify = file.lastModified();
                long now = Calendar.getInstance().getTimeInMillis();

                // With defineLastModify true, the query runs only when the local copy is older
                // than the "DBFile:Precisao" property in milliseconds: a file modified 5000 ms ago
                // with a value of 3000 is refreshed, with 10000 it is not. A missing file has
                // lastModified 0, so it is always refreshed.
                if (!defineLastModify || (now - lastModify) > Long.parseLong(system.getAdvancedProperty("DBFile:Precisao", "")))
                {
                    ResultSet rsModulo = null;
                    try
                    {
                        // Matches the lower-cased path and only rows modified after the local
                        // file's timestamp, so an up-to-date local copy returns no row and is
                        // kept.
                        rsModulo = conn.getResultSetParameterized("select arq_conteudo from fr_arquivo where arq_caminho_completo = ? and arq_data_modificacao > ?", fileName.toLowerCase(), new Timestamp(lastModify));
                        if (rsModulo.next())
                        {
                            byte[] content = rsModulo.getBytes("arq_conteudo");
                            // The database content replaces the local file, which is returned at
                            // once without the existence check below.
                            file.setLastModified(now);
                            Functions.saveBytesToFile(content, file);
                            return file;
                        }
                    }
                    catch (Exception e)
                    {
                        // Query or write errors are logged and the method falls back to whatever
                        // local file exists.
                        logger.error("SYSTEM", system.getCode(), e);
                    }
                    finally
                    {
                        DBConnection.close(rsModulo);
                    }
                }
            }

            // null means no local file and no newer database copy was found.
            return file.exists() ? file : null;
        }
        finally
        {
            StringSemaphore.release(fileName);
        }
    }

    /*
     * Salva arquivo no banco de dados e no sistema de arquivos
     *
     * @param system Sistema
     * @param connection Conexão com o banco de dados
     * @param fileName Caminho completo para o arquivo
     * @param contents Conteúdo do arquivo
     * @param isDotNetRule Quando verdadeiro, nada é salvo
     */
    public static void saveDBFile(WFRSystem system, DBConnection connection, String fileName, byte[] contents, boolean isDotNetRule)
    {
        // .NET rules save nothing, neither to the database nor to disk.
        if (isDotNetRule)
            return;

        boolean saveOnFileSystem = false;

        //Substituir as barras invertidas por normais.
        fileName = fileName.replace('\\', '/');

        File file = new File(fileName);

        // Same normalised-path semaphore as getDBFile, so a save and a load of one path never
        // overlap.
        StringSemaphore.acquire(fileName, 10000);
        try
        {

            if (system.getFileTableExists())
            {
                boolean exists = false;
                Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

                //Salvar no banco de dados
                ResultSet rsModulo = null;
                try
                {
                    // Existence is checked by lower-cased path, the same key the select in
                    // getDBFile uses.
                    rsModulo = connection.getResultSetParameterized("select 1 from fr_arquivo where arq_caminho_completo = ?", fileName.toLowerCase());
                    exists = rsModulo.next();
                }
                catch (Exception e)
                {
                    logger.error("SYSTEM", system.getCode(), e);
                }
                finally
                {
                    DBConnection.close(rsModulo);
                }

                // An existing row is updated (content, digest, modification time); a new row is
                // inserted with creation and modification set to the same timestamp.
                String sqlCmd = (exists ? "update fr_arquivo set arq_conteudo = ?, arq_crc = ?, arq_data_modificacao = ? where arq_caminho_completo = ?"
                        : "insert into fr_arquivo (arq_conteudo, arq_crc, arq_data_criacao, arq_data_modificacao, arq_caminho_completo) values (?, ?, ?, ?, ?)");

                // parIdx advances with each bind, so one sequence fills both shapes: update gets
                // content, digest, modified, path (4 parameters); insert gets content, digest,
                // created, modified, path (5 parameters).
                int parIdx = 1;
                PreparedStatement pstatement = null;
                try
                {
                    pstatement = connection.getPreparedStatement(sqlCmd);
                    pstatement.setBytes(parIdx++, contents);
                    // arq_crc holds the hex digest from MD5AsString of the bytes being stored.
                    pstatement.setString(parIdx++, Functions.MD5AsString(contents));
                    if (!exists)
                        pstatement.setTimestamp(parIdx++, now);
                    pstatement.setTimestamp(parIdx++, now);
                    pstatement.setString(parIdx++, fileName.toLowerCase());

                    pstatement.executeUpdate();
                }
                catch (Exception e)
                {
                    logger.error("SYSTEM", system.getCode(), e);
                }
                finally
                {
                    //Fechar o pstatement
                    DBConnection.close(pstatement);
                }

                // After the database write, the local file is written only when the row is new or
                // the file is missing; an existing row with a present file leaves the local copy
                // untouched here.
                saveOnFileSystem = !exists || !file.exists();

                if (saveOnFileSystem)
                    file.setLastModified(now.getTime());
            }
            else
            {
                // Without fr_arquivo the local file is always written.
                saveOnFileSystem = true;
            }

            if (saveOnFileSystem)
            {
                try
                {
                    // Disk write errors are logged, not thrown, so callers cannot tell a failed
                    // local write from a success.
                    Functions.saveBytesToFile(contents, file);
                }
                catch (IOException e)
                {
                    logger.error("SYSTEM", system.getCode(), e);
                }
            }

        }
        finally
        {
            StringSemaphore.release(fileName);
        }
    }

    public static void saveBytesToFile(byte[] bytes, java.io.File file) throws IOException
    {

        // Same copy loop as the path-based overload, but it always truncates; parent folders come
        // from file.getParent().
        new File(file.getParent()).mkdirs();
        InputStream is = null;
        OutputStream os = null;
        try
        {
            int byteCount = 0;
            is = new ByteArrayInputStream(bytes);
            os = new FileOutputStream(file);

            byte[] byBuff = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(byBuff)) >= 0)
            {
                os.write(byBuff, 0, bytesRead);
                byteCount += bytesRead;
            }
        }
        finally
        {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
        }
    }

    /**
     * Retorna o json no formato String.
     *
     * @param json
     * @return
     */
    public static String getJsonString(JsonObject json) {
        StringWriter sw = new StringWriter();
        // Writing to a StringWriter and closing the JsonWriter flushes the full object into the
        // buffer before it is read.
        JsonWriter jsonWriter = Json.createWriter(sw);
        jsonWriter.writeObject(json);
        jsonWriter.close();
        return new String(sw.getBuffer());
    }

    public static Object getJsonObject(InputStream in, String structure) {
        JsonReader reader = Json.createReader(in);
        // "json" reads one JSON object; any other value reads an array. Closing the reader also
        // closes the underlying input source.
        if (structure.equals("json")) {
            JsonObject result = reader.readObject();
            reader.close();
            return result;
        } else {
            JsonArray result = reader.readArray();
            reader.close();
            return result;
        }
    }

    /**
     * Obtem a lista de arquivos de um directory
     *
     * @param path String
     * @return List
     */
    public static List<String> getDirList(String path) {
        List<String> result = new ArrayList<>();

        // listFiles returns null for a missing path or a non-directory, which yields an empty
        // list; only regular files are kept, by name, and subfolders are left out.
        File fList[] = new File(path).listFiles();
        if (fList != null) {
            for (File file : fList) {
                if (file.isFile()) {
                    result.add(file.getName());
                }
            }
        }
        // Names are sorted in natural String order, so upper-case names come before lower-case
        // ones.
        Collections.sort(result);

        return result;
    }

    /**
     * Obtem o conteúdo referente a url passado.
     *
     * @param urlArquivo String
     * @return String
     */
    public static String getURL(String urlArquivo) {
        logger.info("SYSTEM", "", "Requisitando: " + urlArquivo);

        // Chunks of up to 10 KB are decoded with the platform default charset and concatenated.
        String total = "";
        InputStream fsInputStream = null;
        try {
            fsInputStream = new URL(urlArquivo).openStream();
            byte[] buff = new byte[10240];

            int offset = -1;
            while ((offset = fsInputStream.read(buff)) >= 0) {
                total += new String(buff, 0, offset);
            }
            fsInputStream.close();
        } catch (java.lang.Exception e) {
            // Failure does not throw: the result becomes "ERROR=" plus the exception message, so
            // callers must check for that prefix.
            total = "ERROR=" + e.getMessage();
            logger.error("SYSTEM", "", e);
        }

        return total;
    }

    /**
     * Obtem o conteúdo referente a url passado em stringBuffer.
     *
     * @param urlArquivo String
     * @return String
     */
    public static StringBuffer getSBURL(String urlArquivo) {
        // An empty charsetTo means the platform default charset is used for decoding.
        return getSBURL(urlArquivo, "");
    }

    public static StringBuffer getSBURL(String urlArquivo, String charsetTo) {
        logger.info("SYSTEM", "", "Requisitando: " + urlArquivo);

        StringBuffer total = new StringBuffer();
        InputStream fsInputStream = null;
        try {
            URL url = new URL(urlArquivo);
            InputStream is = null;

            // A non-null value means a proxy user is configured and the URL is not local; a Basic
            // Proxy-Authorization header is then sent on a manually opened connection.
            String autorization = getAutorizationProxy(urlArquivo);
            if (autorization != null) {
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Proxy-Authorization", "Basic " + autorization);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setAllowUserInteraction(false);
                is = connection.getInputStream();
            } else {
                is = url.openStream();
            }

            fsInputStream = is;

            byte[] buff = new byte[10240];

            int offset = -1;
            while ((offset = fsInputStream.read(buff)) >= 0) {
                // When a charset is named, each 10 KB chunk is decoded with it on its own.
                if (!charsetTo.equals("")) {
                    total.append(new String(buff, 0, offset, charsetTo));
                } else {
                    total.append(new String(buff, 0, offset));
                }
            }
            fsInputStream.close();
        } catch (java.lang.Exception e) {
            // Content read before the failure is discarded; the buffer holds only "ERROR=" plus
            // the message.
            total = new StringBuffer();
            total.append("ERROR=" + e.getMessage());
            logger.error("SYSTEM", "", e);
        }

        return total;
    }

    /**
     * Obtem o stack trace em forma de string
     *
     * @param throwable Throwable
     * @return String
     */
    public static String getStackTrace(Throwable throwable, Resources resources) {
        // Delegates with forceInclude true.
        return getStackTrace(throwable, resources, true);
    }
    
    public static String getStackTrace(Throwable throwable, Resources resources, boolean forceInclude) {
        StringBuilder result = null;
        // A null throwable gives null, which the callers use to omit the trace argument from the
        // generated script.
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);

            result = new StringBuilder();
            
            result.append(resources.getString(ExceptionMessage.LABEL_GENERATED_EXCEPTION)).append(":").append("\n");
            result.append(sw.getBuffer().toString().trim());
            
            int i = 0;
            
            // After the top trace, up to 10 causes are appended, each under the localised
            // LABEL_CAUSE heading; a chain of 15 causes yields the top exception plus the first
            // 10.
            throwable = throwable.getCause();
            while (throwable != null && ++i <= 10) {
                sw = new StringWriter();
                pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                
                result.append("\n\n").append(resources.getString(ExceptionMessage.LABEL_CAUSE)).append(":").append("\n");
                result.append(sw.getBuffer().toString().trim());
                
                // A throwable that is its own cause ends the walk instead of repeating itself up
                // to the limit.
                if (throwable == throwable.getCause()) {
                    throwable = null;
                } else {
                    throwable = throwable.getCause();
                }
            }
        }

        return result == null ? null : result.toString();
    }

    /**
     * Formata Mensagem para Exceções da Interface.
     *
     * @param eWFR WebrunException
     * @return String
     */
    public static String getInteractionErrorMessage(WebrunException eWFR, Resources resources) {
        // Delegates with nuevaMessage false, so the current window is tried before
        // parent.mainform.
        return getInteractionErrorMessage(eWFR, resources, false);
    }

    public static String getInteractionErrorMessage(WebrunException eWFR, Resources resources, Boolean nuevaMessage) {
        // Access-denied errors produce a script that opens the session-lost modal; nuevaMessage
        // decides whether parent.mainform or the current window is tried first, with the other as
        // fallback.
        if (eWFR instanceof WFRAccessFormDeniedException) {
            StringBuilder result = new StringBuilder();
            result.append("var msg = \"" + stringToJs(eWFR.getMessage()) + "\";\n");
            if(nuevaMessage){
                result.append("try { parent.mainform.showSessionLostModal(msg); }\n");
                result.append("catch (e) { showSessionLostModal(msg); }\n");
            }else{
                result.append("try { showSessionLostModal(msg); }\n");
                result.append("catch (e) { parent.mainform.showSessionLostModal(msg); }\n");
            }
            return result.toString();
        } else if (eWFR.getType().equals("olderMessage")) {
            String msg = eWFR.getShowMessage(resources);
            if (msg == null || msg.trim().length() == 0) {
                msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
            }
            // The type is cleared on the exception object itself, so rendering the same exception
            // again takes the default branch at the end.
            eWFR.setType("");
            return getInteractionErrorMessageOld(msg, eWFR, resources);
        } else if (eWFR.getType().equals("newMessage")) {
            // "newMessage" passes the exception's title as type, plus its message, timer and
            // position, to getNewErrorMessage with no throwable, so no stack trace is attached.
            String type = eWFR.getTitle();
            String message = eWFR.getMessageMsg();
            Long timer = eWFR.getTimer();
            String position = eWFR.getPosition();
            eWFR.setType("");
            return getNewErrorMessage(type, message, timer, position, null, null, nuevaMessage);
        }

        // Default branch: shown message, with a generic fallback when blank, and the exception so
        // a trace is included in debug mode.
        String msg = eWFR.getShowMessage(resources);
        if (msg == null || msg.trim().length() == 0) {
            msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }
        return getNewErrorMessage(null, msg, null, null, eWFR, resources, nuevaMessage);
    }
    
    /**
     * Formata Mensagem para Exceções da Interface.
     *
     * @param error
     * @param resources
     * @return String
     */
    public static String getInteractionErrorMessage(HTMLError error, Resources resources, boolean nuevaMessage) {
        // Resources are set before toString() is read, so the message text is built with them.
        error.setResources(resources);
        
        return getInteractionErrorMessage(error.toString(), error.EXCEPTION, resources, nuevaMessage);
    }
    
    public static String getInteractionErrorMessage(String message, Throwable eWFR, Resources resources, boolean nuevaMessage)
    {
        StringBuilder result = new StringBuilder();

        // nuevaMessage prefixes "parent." so interactionError runs in the parent window.
        if(nuevaMessage)
        {
            result.append("parent.");
        }

        result.append("interactionError('" + stringToJs(message) + "'");
        
        String stackTrace = getStackTrace(eWFR, resources);
        
        // The trace is added only in debug mode, as the fifth argument after three nulls:
        // interactionError('msg', null, null, null, 'trace').
        if (stackTrace != null && isDebugMode()) {
            result.append(", null, null, null, '").append(stringToJs(stackTrace)).append("'");
        }

        result.append(");");
        
        return result.toString();
    }
    
    /**
     * Formata Mensagem para Exceções da Interface, no formato antigo (interactionErrorOld).
     *
     * @param message String
     * @param eWFR WebrunException
     * @return String
     */

    public static String getInteractionErrorMessageOld(String message, Throwable eWFR, Resources resources)
    {
        StringBuilder result = new StringBuilder();
        // Always targets parent.interactionErrorOld; in debug mode the trace is the third
        // argument, after one null.
        result.append("parent.interactionErrorOld('" + stringToJs(message) + "'");

        String stackTrace = getStackTrace(eWFR, resources);
        if (stackTrace != null && isDebugMode())
            result.append(", null, '").append(stringToJs(stackTrace)).append("'");

        result.append(");");

        return result.toString();
    }   
    /**
     * Delegates with nuevaMessage false.
     */
    public static String getNewErrorMessage(String type, String message, Long timer, String position, Throwable eWFR, Resources resources){
        return getNewErrorMessage(type, message, timer, position, eWFR, resources, false);
    }
    public static String getNewErrorMessage(String type, String message, Long timer, String position, Throwable eWFR, Resources resources, Boolean nuevaMessage){
        StringBuilder result = new StringBuilder();
        // A null throwable makes getStackTrace return null, so the trace slot becomes null.
        String stackTrace = getStackTrace(eWFR, resources);
        String msg = "msgErro";

        // The try/catch in the script creates HTMLMessage from one window and falls back to the
        // other; nuevaMessage selects which window is tried first.
        if(nuevaMessage){
         result.append("try { var msgErro = new parent.mainform.HTMLMessage(); }\n");
         result.append("catch(e) { var msgErro = new HTMLMessage(); }\n");
        }
        else{
          result.append("try { var msgErro = new HTMLMessage(); }\n");
          result.append("catch(e) { var msgErro = new parent.mainform.HTMLMessage(); }\n");
        }  
        // stringToJs turns null type or position into "", while a null timer is written as the
        // JavaScript literal null. Type "Erro", message "Falha", timer 3000, no debug and position
        // "top" give msgErro.showErrorMessage("Erro","Falha",3000, null, "top");
        result.append(msg+".showErrorMessage(\"" + stringToJs(type) + "\"" + ',' + "\"" + stringToJs(message) + "\"" + ',' + timer);
        if (stackTrace != null && isDebugMode())
          result.append(", \"").append(stringToJs(stackTrace)).append("\"");
        else
            result.append(", null");
        result.append(", \"").append(stringToJs(position) + "\"" + ");");
        
        return result.toString();
    }

    /**
     * Formata Mensagem para Exceções da Interface. Método para ser utilizado em exceções mais genericas, quando é não por causa de interação
     *
     * @param msg String
     * @return String
     */
    public static String getInteractionErrorMessage(String msg) {

        StringBuilder result = new StringBuilder();
        // Message only; no trace is ever attached, whatever the debug setting.
        result.append("interactionError('" + stringToJs(msg) + "'").append(");");

        return result.toString();
    }

    /**
     * Formata Mensagem para Exceções da Interface.
     *
     * @param throwable Throwable
     * @return String
     */
    public static String getInteractionErrorMessage(Throwable throwable, Resources resources) {
        String msg;

        // Webrun exceptions supply their localised shown message; other throwables supply
        // getMessage(), and a blank result falls back to ERROR_ERROR_NOT_SPECIFIED.
        if (throwable instanceof WebrunException) {
            msg = ((WebrunException) throwable).getShowMessage(resources);
        } else {
            msg = throwable.getMessage();
        }

        if (msg == null || msg.trim().length() == 0) {
            msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }

        StringBuilder result = new StringBuilder();
        result.append("interactionError('" + stringToJs(msg) + "'");

        String stackTrace = getStackTrace(throwable, resources);
        if (stackTrace != null && isDebugMode())
            result.append(", null, null, null, '").append(stringToJs(stackTrace)).append("'");

        result.append(");");
        return result.toString();
    }

    /**
     * Retorna URL até a servlet
     *
     * @param request A referência para a classe request
     * @return String
     */
    public static String getURL(HttpServletRequest request) {
        String result = "";
        try {
            // The request URL is URL-decoded ("UTF8" is an accepted alias of UTF-8); a decode
            // failure leaves the result as "".
            result = URLDecoder.decode(request.getRequestURL().toString(), "UTF8");
        } catch (Exception e) {
        }

        return result.substring(0, result.indexOf(request.getServletPath())) + "/";
    }

    public static String getURLTotal(HttpServletRequest request) throws Exception {
        String url = request.getRequestURL().toString();
        // Rebuilds the query string from parameter names in the container's order, using only the
        // first value of each name.
        Enumeration<String> enParametros = request.getParameterNames();
        StringBuffer parametros = new StringBuffer();
        while (enParametros.hasMoreElements()) {
            if (parametros.length() == 0) {
                parametros.append("?");
            } else {
                parametros.append("&");
            }
            String pName = enParametros.nextElement();
            // Values pass through fromISOtoBASE, which returns them unchanged, and are URL-encoded
            // with Settings.CHARSET.
            parametros.append(pName).append("=").append(URLEncoder.encode(Functions.fromISOtoBASE(request.getParameter(pName)), Settings.CHARSET));
        }
        return url + parametros.toString();

    }

    /**
     * Obtem o hashCode do arquivo
     *
     * @param fileName String
     * @return String
     */
    public static String hashCode(String fileName) {
        File file = new File(fileName);

        // Concatenates File.hashCode() and lastModified() and strips '-' signs, so the value
        // changes whenever the file is modified; a missing file contributes lastModified 0.
        return ((file.hashCode() + "") + file.lastModified()).replaceAll("-", "");
    }

    public static void setParams(PreparedStatement ps, List<?> list) throws SQLException {
        setParams(ps, list, null);
    }

    /**
     * Coloca os parâmetros do preparedStatement passados através da lista
     *
     * @param ps PreparedStatement
     * @param list List
     * @throws SQLException
     */
    public static void setParams(PreparedStatement ps, List<?> list, StringBuffer test) throws SQLException {
        // Parameters are bound 1-based in list order; when test is given, each value is also
        // logged as "n. value" or "n. NULL".
        for (int i = 0; i < list.size(); i++) {
            setParam(ps, i + 1, list.get(i));

            if (test != null) {
                if (list.get(i) == null) {
                    test.append("\n").append(i + 1 + ". NULL");
                } else {
                    test.append("\n").append(i + 1 + ". " + list.get(i).toString());
                }
            }
        }
    }

    public static void setParam(PreparedStatement ps, int parameter, Object value) throws SQLException {
        // Types.OTHER is the null type unless a Data wrapper supplies its own SQL type; the
        // wrapper is then replaced by its inner value.
        int sqlType = Types.OTHER;

        if (value instanceof Data) {
            sqlType = ((Data) value).getType();
            value = ((Data) value).getValue();
        }

        // setNull is tried with the chosen type, and retried as VARCHAR if the driver rejects that
        // type.
        if (value == null) {
            try {
                //Inseri nulo
                ps.setNull(parameter, sqlType);
            } catch (SQLException e) {
                ps.setNull(parameter, Types.VARCHAR);
            }
        } else if (value instanceof String) {
            // An empty string and the literal text "NULL" are both bound as SQL NULL.
            if ((((String) value).length() > 0) && (!((String) value).equals("NULL"))) {
                ps.setString(parameter, (String) value);
            } else {
                ps.setNull(parameter, Types.VARCHAR);
            }
        } else if (value instanceof Double) {
            ps.setDouble(parameter, (Double) value);
        } else if (value instanceof Long) {
            ps.setLong(parameter, (Long) value);
        } else if (value instanceof Integer) {
            ps.setInt(parameter, (Integer) value);
        } else if (value instanceof BigDecimal) {
            ps.setBigDecimal(parameter, (BigDecimal) value);
        } else if (value instanceof java.sql.Date) {
            ps.setDate(parameter, (java.sql.Date) value);
        } else if (value instanceof java.sql.Time) {
            ps.setTime(parameter, (java.sql.Time) value);
        } else if (value instanceof java.sql.Timestamp) {
            ps.setTimestamp(parameter, (java.sql.Timestamp) value);
        } else if (value instanceof java.util.Date) {
            // A plain java.util.Date at exactly 00:00:00 local time binds as DATE, otherwise as
            // TIMESTAMP; milliseconds are ignored, so 00:00:00.500 still binds as DATE and
            // 00:00:01 binds as TIMESTAMP.
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) {
                ps.setDate(parameter, new java.sql.Date(((Date) value).getTime()));
            } else {
                ps.setTimestamp(parameter, new java.sql.Timestamp(((java.util.Date) value).getTime()));
            }
        } else if (value instanceof Criteria.AutoincValue) {
            // Autoinc wrappers are unwrapped; an empty one binds NULL with the same fallback as
            // plain nulls.
            Object autoincValue = ((Criteria.AutoincValue) value).getObject();
            if (autoincValue == null) {
                try {
                    //Inseri nulo
                    ps.setNull(parameter, sqlType);
                } catch (SQLException e) {
                    ps.setNull(parameter, Types.VARCHAR);
                }
            } else {
                ps.setObject(parameter, autoincValue);
            }
        } else if (value instanceof byte[]) {
            //Validar stream como bytes
            byte[] bytes = (byte[]) value;
            // Closing a ByteArrayInputStream has no effect, so the driver can still read the
            // stream after this method returns.
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ps.setBinaryStream(parameter, bais, bytes.length);
            try {
                bais.close();
            } catch (Exception e) {
            }
        } else {
            ps.setObject(parameter, value);
        }
    }

    public static String getSQLParameters(String command, int count, Variant... params) throws Exception {
        // Without params the command is returned unchanged; otherwise up to count placeholder
        // matches are replaced left to right by params[0], params[1] and so on.
        if (params != null && params.length > 0) {
            Matcher matcher = Pattern.compile("").matcher(command);
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < count && matcher.find(); i++) {
                // STRING, DATE and BOOLEAN values are quoted with inner quotes doubled, so O'Neil
                // becomes 'O''Neil'; other types are inserted via toString(). quoteReplacement
                // keeps '$' and '\' literal.
                if (params[i].getType() == WFRRuleType.STRING || params[i].getType() == WFRRuleType.DATE || params[i].getType() == WFRRuleType.BOOLEAN) {
                    matcher.appendReplacement(result, Matcher.quoteReplacement("'" + params[i].toString().replace("'", "''") + "'"));
                } else {
                    matcher.appendReplacement(result, Matcher.quoteReplacement(params[i].toString()));
                }
            }

            matcher.appendTail(result);

            command = result.toString();
        }

        return command;
    }

    /**
     * Verifica se o objeto passado é numérico
     *
     * @param value Object
     * @return boolean
     */
    public static boolean isNumeric(String value) {
        try {
            // True only for text Integer.parseInt accepts: "12" and "-3" pass; "1.5", "3000000000"
            // (overflow), "" and null fail.
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Verifica se o objeto é inteiro
     *
     * @param value Object
     * @return boolean
     */
    public static boolean isLong(Object value) {
        // null and values whose toString() is empty are rejected first; then any Integer, Long,
        // Byte, Short or BigDecimal passes, including a BigDecimal with a fraction such as 1.5.
        if (value == null || value.toString().length() == 0) {
            return false;
        }

        if (value instanceof Integer) {
            return true;
        } else if (value instanceof Long) {
            return true;
        } else if (value instanceof Byte) {
            return true;
        } else if (value instanceof java.math.BigDecimal) {
            return true;
        } else if (value instanceof Short) {
            return true;
        }

        return false;
    }

    /**
     * Verifica se o objeto é double
     *
     * @param value Object
     * @return boolean
     */
    public static boolean isDouble(Object value) {
        // Only Float and Double instances count; a numeric String such as "1.5" is false.
        if (value == null || value.toString().length() == 0) {
            return false;
        }

        if (value instanceof Float) {
            return true;
        } else if (value instanceof Double) {
            return true;
        }

        return false;
    }

    /**
     * Verifica se o objeto é booleano
     *
     * @param value Object
     * @return boolean
     */
    public static boolean isBoolean(Object value) {
        if (value == null || value.toString().length() == 0) {
            return false;
        }

        if (value instanceof Boolean) {
            return true;
        }

        return false;
    }

    /**
     * Converte uma string para o formato xml
     *
     * @param text String
     * @return String
     */
    public static String stringToXMLString(String text) {
        // A null text gives ""; quotes become &quot;, line breaks are kept, and characters of code
        // 160 or above become numeric references, e.g. é (233) becomes &#233;.
        StringBuffer result = new StringBuffer();

        if (text != null) {
            int length = text.length();

            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    result.append(' ');
                } else if (c == '\"') {
                    result.append("&quot;");
                } else if (c == '&') {
                    result.append("");
                } else if (c == '<') {
                    result.append("");
                } else if (c == '>') {
                    result.append("");
                } else if (c == '\n') {
                    result.append("\n");
                } else if (c == '\r') {
                    result.append("\r");
                } else {
                    // The 0xffff mask yields the char's unsigned code; every character below 160,
                    // including control characters, is copied unchanged.
                    int ci = 0xffff & c;

                    if (ci < 160) {
                        result.append(c);
                    } else {
                        // Incluir a cote
                        result.append("&#");
                        result.append(new Integer(ci).toString());
                        result.append(';');
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Converte uma string para o formato html
     *
     * @param text String
     * @return String
     */
    public static String stringToHTMLString(String text) {

        StringBuffer result = new StringBuffer();

        if (text != null) {
            int length = text.length();

            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    result.append(' ');
                } else if (c == '\"') {
                    result.append("&quot;");
                } else if (c == '&') {
                    result.append("");
                } else if (c == '<') {
                    result.append("");
                } else if (c == '>') {
                    result.append("");
                } else if (c == '\n') {
                    // Unlike stringToXMLString, '\n' is replaced here by the literal in this line,
                    // while '\r' falls to the default branch and is kept.
                    result.append("");
                } else {
                    int ci = 0xffff & c;

                    if (ci < 160) {
                        result.append(c);
                    } else {
                        // Incluir a cote
                        result.append("&#");
                        result.append(new Integer(ci).toString());
                        result.append(';');
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Converte uma string para o formato html
     *
     * @param text String
     * @return String
     */
    public static String stringToHTMLDebug(String text) {
        StringBuffer result = new StringBuffer();

        if (text != null) {
            int length = text.length();

            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    result.append(' ');
                } else if (c == '\"') {
                    result.append("&quot;");
                } else if (c == '&') {
                    result.append("");
                } else if (c == '<') {
                    result.append("");
                } else if (c == '>') {
                    result.append("");
                } else if (c == '\n') {
                    // The debug variant also replaces '\r', so both line-break characters are
                    // rewritten.
                    result.append("");
                } else if (c == '\r') {
                    result.append("");
                } else {
                    int ci = 0xffff & c;

                    if (ci < 160) {
                        result.append(c);
                    } else {
                        // Incluir a cote
                        result.append("&#");
                        result.append(new Integer(ci).toString());
                        result.append(';');
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Converte String de ISO para Base, especificação de idioma do Webrun.
     *
     * @param arg String
     * @return String
     */
    public static String fromISOtoBASE(String arg) {
        // Returns its argument unchanged; the other three from/to BASE converters below do the
        // same, so routing text through them changes nothing.
        return arg;
    }

    /**
     * Converte String de UTF8 para Base, especificação de idioma do Webrun.
     *
     * @param arg String
     * @return String
     */
    public static String fromUTFtoBASE(String arg) {
        return arg;
    }

    /**
     * Converte String de BASE para ISO, especificação do sistema Webrun
     *
     * @param arg String
     * @return String
     */
    public static String fromBASEtoISO(String arg) {
        return arg;
    }

    /**
     * Converte String de BASE para UTF8, especificação do sistema Webrun
     *
     * @param arg String
     * @return String
     */
    public static String fromBASEtoUTF(String arg) {
        return arg;
    }

    /**
     * Converte a string de um charset para outro.
     *
     * @param arg String
     * @param from String
     * @param to String
     * @return String
     * @throws UnsupportedEncodingException
     */
    public static String changeStringCharset(String arg, String from, String to) throws UnsupportedEncodingException {
        // Re-encodes through bytes: arg is encoded with from and those bytes are decoded as to;
        // null or "" is returned unchanged, and an unknown charset name throws.
        if (arg == null || arg.equals("")) {
            return arg;
        }

        return new String(arg.getBytes(from), to);
    }

    /**
     * Converte uma string para javascript
     *
     * @param text String
     * @return String
     */
    public static String stringToJs(String text) {
        return stringToJs(text, false);
    }

    public static String stringToJs(String text, boolean newLineToEmptyString) {
        return stringToJs(text, newLineToEmptyString, false);
    }

    /**
     * Escapes backslash, single quote and double quote, drops '\r', and replaces '\n' with the
     * literal in that branch or with a space when newLineToEmptyString is true; It's "x" becomes
     * It\'s \"x\". null gives "".
     */
    public static String stringToJs(String text, boolean newLineToEmptyString, boolean splitTagsValues) {
        if (text == null) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(text.length());
            int len = text.length();

            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);

                if (c == '\\') {
                    sb.append("\\\\");
                } else if (c == '\'') {
                    sb.append("\\\'");
                } else if (c == '\"') {
                    sb.append("\\\"");
                } else if (c == '\n') {
                    if (!newLineToEmptyString) {
                        sb.append("");
                    } else {
                        sb.append(" ");
                    }
                } else if (c == '\r') {
                    // descarta o retorno de carro
                } else {
                    sb.append(c);
                }
            }

            // splitTagsValues splits matched tag text with "'+'"; otherwise lower-case "<script"
            // and "</script" are deleted, a case-sensitive match.
            if (splitTagsValues) {
                return splitTags(sb.toString());
            } else {
                return sb.toString().replaceAll("<script", "").replaceAll("</script", "");
            }
        }
    }

    public static String splitValue(String value, String firstToken) {
        if (value == null) {
            return null;
        } else if (value.length() <= 1) {
            return value;
        } else {
            // Inserts firstToken at floor(length/2): "script" with "'+'" becomes "scr'+'ipt",
            // which a single-quoted JavaScript literal joins back into the same text; null and
            // one-character values are returned as is.
            int div = (int) Math.floor(value.length() / (double) 2);
            return value.substring(0, div) + firstToken + value.substring(div, value.length());
        }
    }

    public static String removeTags(String text) {
        StringBuffer bf = new StringBuffer();
        // Every match of the pattern is replaced with nothing; the text between matches is kept by
        // appendReplacement and appendTail.
        Matcher m = Pattern.compile("").matcher(text);
        while (m.find()) {
            m.appendReplacement(bf, "");
        }
        m.appendTail(bf);
        return bf.toString();
    }
    
    public static String splitTags(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("").matcher(text);
        String group;
        int prev = 0;
        int start;
        int end;
        while (m.find()) {
            // Group 1 is used when it took part in the match, otherwise group 2; only that group
            // is split, and the rest of the match is copied unchanged.
            if ((group = m.group(1)) != null) {
                start = m.start(1);
                end = m.end(1);
            } else {
                start = m.start(2);
                end = m.end(2);
                group = m.group(2);
            }
            
            // The text between the previous group end and this group start is copied verbatim.
            sb.append(text.substring(prev, start));
            sb.append(splitValue(group, "'+'"));
            
            // prev moves to the group's end, not the match's end, so the remainder of the match is
            // copied by the next append.
            prev = end;
        }
        sb.append(text.substring(prev));
        
        return sb.toString();
    }

    /**
     * Converte uma string para java
     *
     * @param text String
     * @return String
     */
    public static String stringToJava(String text) {
        return stringToJava(text, false);
    }

    /**
     * Same escaping as stringToJs, but without the script-tag removal or splitting step.
     */
    public static String stringToJava(String text, boolean newLineToEmptyString) {
        if (text == null) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(text.length());
            int len = text.length();

            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    sb.append("\\\\");
                } else if (c == '\'') {
                    sb.append("\\\'");
                } else if (c == '\"') {
                    sb.append("\\\"");
                } else if (c == '\n') {
                    if (!newLineToEmptyString) {
                        sb.append("");
                    } else {
                        sb.append(" ");
                    }
                } else if (c == '\r') {
                    // descarta o retorno de carro
                } else {
                    sb.append(c);
                }
            }

            return sb.toString();
        }
    }

    /**
     * Converte uma string para um codigo numérico (Long ou Double) baseado na definição regional do sistema.
     *
     * @param code String
     * @return Object
     */
    public static Number toNumber(String code) {
        // Uses the Resources.BRAZIL locale's separators.
        return toNumber(code, Resources.BRAZIL);
    }

    public static Number toNumber(String code, Locale locale) {
        if (code == null) {
            return null;
        }
        DecimalFormatSymbols ds = new DecimalFormatSymbols(locale);
        // The locale's grouping separator is removed and its decimal separator becomes '.'; with
        // grouping '.' and decimal ',', "1.234,5" becomes "1234.5" and "1.234" becomes "1234".
        code = code.trim().replace(String.valueOf(ds.getGroupingSeparator()), "").replace(ds.getDecimalSeparator(), '.');
        boolean isLong = true;
        Number num = null;
        // Long is tried first, so "1234" yields a Long and "1234.5" a Double; text neither parser
        // accepts gives null.
        try {
            num = Long.valueOf(code);
        } catch (NumberFormatException e) {
            isLong = false;
        }
        if (!isLong) {
            try {
                num = Double.valueOf(code);
            } catch (NumberFormatException e) {
            }
        }
        return num;
    }

    public static java.util.Date toDate(String dateToParse) {
        return toDate(dateToParse, "");
    }

    /**
     * Parser String to Date
     *
     * @param dateToParse String
     * @param datePattern String
     * @return Date
     */
    public static java.util.Date toDate(String dateToParse, String datePattern) {
        if (dateToParse == null) {
            return null;
        }
        // Slot 0 holds the caller's pattern and the other slots fixed masks; null or empty masks
        // are skipped, and the first mask that parses wins.
        int datesCount = 11;
        String[] dateMasks = new String[datesCount];
        dateMasks[0] = datePattern;
        dateMasks[1] = "";
        dateMasks[2] = "";
        dateMasks[3] = "";
        dateMasks[4] = "";
        dateMasks[5] = "";
        dateMasks[6] = "";
        dateMasks[7] = "";
        dateMasks[8] = "";
        dateMasks[9] = "";
        dateMasks[10] = "";
        java.util.Date date = null;
        for (int i = 0; i < dateMasks.length; i++) {
            if (dateMasks[i] != null && dateMasks[i].length() > 0) {
                try {
                    // DateFormat.parse(String) may stop before the end of the text, so an earlier
                    // mask that matches only a prefix wins over a later, fuller one; null input or
                    // no match gives null.
                    date = new SimpleDateFormat(dateMasks[i]).parse(dateToParse);
                    break;
                } catch (Exception ex) { /*NAO FAZ NADA*/ }
            }
        }

        return date;
    }

    public static java.util.Date toDate(String dateToParse, Resources resources) {
        return toDate(dateToParse, "", resources);
    }

    /**
     * Parser String to Date
     *
     * @param dateToParse String
     * @param datePattern String
     * @return Date
     */
    public static java.util.Date toDate(String dateToParse, String datePattern, Resources resources) {
        if (dateToParse == null) {
            return null;
        }
        // Masks are built around the current Resources date pattern: slot 0 is the caller's
        // pattern, slots 1–3 the resource pattern plus suffixes, slot 7 the resource pattern
        // alone. The first mask that parses is returned.
        String pattern = resources.getDatePattern();
        String[] dateMasks = new String[11];
        dateMasks[0] = datePattern;
        dateMasks[1] = pattern + "";
        dateMasks[2] = pattern + "";
        dateMasks[3] = pattern + "";
        dateMasks[4] = "";
        dateMasks[5] = "";
        dateMasks[6] = "";
        dateMasks[7] = pattern;
        dateMasks[8] = "";
        dateMasks[9] = "";
        dateMasks[10] = "";
        for (int i = 0; i < dateMasks.length; i++) {
            if (dateMasks[i] != null && dateMasks[i].length() > 0) {
                try {
                    return new SimpleDateFormat(dateMasks[i]).parse(dateToParse);
                } catch (Exception ex) {
                    /*NAO FAZ NADA*/
                }
            }
        }

        return null;
    }

    public static boolean isTime(String time) {
        return time.matches("");
    }

    public static java.util.Date getTimeAsDate(String time) {
        if (!isTime(time)) {
            return null;
        }
        // Only the time fields vary; the date part is fixed by the set call below, so times from
        // different calls compare by time alone.
        Calendar inst = Calendar.getInstance();
        inst.set(1980, Calendar.JANUARY, 1);
        Matcher m = Pattern.compile("").matcher(time);
        if (m.find()) {
            // Group 5 holds an optional AM/PM marker: when present, the hour goes to the 12-hour
            // HOUR field and AM_PM is set by comparing the marker with the code's literal;
            // otherwise the 24-hour field is used.
            String ap = m.group(5);
            if (ap != null) {
                inst.set(Calendar.HOUR, Integer.parseInt(m.group(1)));
                inst.set(Calendar.AM_PM, ap.equalsIgnoreCase("") ? Calendar.PM : Calendar.AM);
            } else {
                inst.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
            }
            inst.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
            // Groups 3 and 4 hold optional seconds and milliseconds; when absent they are set to
            // 0, so the result never carries the current time's seconds.
            String seconds = m.group(3);
            if (seconds != null) {
                inst.set(Calendar.SECOND, Integer.parseInt(seconds));
            } else {
                inst.set(Calendar.SECOND, 0);
            }
            String ms = m.group(4);
            if (ms != null) {
                inst.set(Calendar.MILLISECOND, Integer.parseInt(ms));
            } else {
                inst.set(Calendar.MILLISECOND, 0);
            }
        }

        return inst.getTime();
    }

    /**
     * Retorna a string de parâmetros informados no request
     *
     * @param request HttpServletRequest
     * @return String
     */
    public static String getParamString(HttpServletRequest request) {
        // Builds "?a=1&b=2" from the first value of each parameter, without URL-encoding; no
        // parameters give "".
        String paramStr = "";
        Enumeration<String> parametros = request.getParameterNames();

        while (parametros.hasMoreElements()) {
            String value;

            if (paramStr.length() > 0) {
                paramStr += "&";
            }

            value = parametros.nextElement();

            value += "=" + fromISOtoBASE(request.getParameter(value));

            paramStr += value;
        }

        if (paramStr.length() > 0) {
            paramStr = "?" + paramStr;
        }

        return paramStr;
    }

    public static String logFolder() {
        // The class loader's root resource ("/", else ".") identifies the deployment location.
        URL url = Functions.class.getClassLoader().getResource("/");

        if (url == null) {
            url = Functions.class.getClassLoader().getResource(".");
        }

        String ret = System.getProperty("java.io.tmpdir");

        if (ret.endsWith(File.separator)) {
            ret = ret.substring(0, ret.length() - 1);
        }

        // The folder is tmpdir + separator + literal + separator + hash of that URL with '-'
        // removed + separator, so each deployment location gets its own folder under temp; the
        // result always ends with a separator.
        ret += File.separator + "" + File.separator + String.valueOf(url.toString().toString().hashCode()).replaceAll("-", "") + File.separator;

        return ret;
    }
    /*
     * Avalia uma expressão lógica
     *
     * @param expression expressão lógica.
     * @return true quando a expressão lógica for verdadeira caso contrário false.
     */

    public static boolean evaluate(String expression, java.sql.ResultSet rsData) {
        // Rhino evaluation: a standard scope is created and the rewritten expression runs against
        // it.
        Context cx = Context.enter();
        Scriptable scope = cx.initStandardObjects();

        try {
            // "!=" is first protected as "<>" so the later "=" to "==" step cannot split it, and
            // is restored at the end; NULL, |, & and double quotes are rewritten into JavaScript
            // equivalents.
            String expr = expression.replaceAll("!=", "<>").
                    replaceAll("",
                    " == ").
                    replaceAll("NULL",
                    "\"\"").
                    replaceAll("\\=",
                    "==").
                    replaceAll("\\|",
                    "||").
                    replaceAll("\\&",
                    "&&").
                    replaceAll("\\\"",
                    "'").
                    replaceAll("<>",
                    "!=");

            // Os valores das colunas são expostos como variáveis do escopo, sem interpretá-los como código
            for (int i = 1; i <= rsData.getMetaData().getColumnCount(); i++) {
                // Each column becomes a scope variable named after the column and holding its
                // String value; String.valueOf turns SQL NULL into the text "null".
                ScriptableObject.putProperty(scope, rsData.getMetaData().getColumnName(i), String.valueOf(rsData.getString(i)));
            }

            Object result = cx.evaluateString(scope, " " + expr + ";", "<cmd>", 1, null);

            // A non-Boolean result makes the cast fail, and any exception returns false, so errors
            // read as "condition not met".
            return (Boolean) result;
        } catch (Exception e) {
            return false;
        }
    }

    public static String fix4Zeros(String number) {
        // Pads to four digits after Integer.parseInt: "7" gives "0007", "42" gives "0042", "007"
        // gives "0007", and "12345" stays "12345".
        int i = Integer.parseInt(number);

        if (i < 10) {
            return "000" + i;
        } else if (i < 100) {
            return "00" + i;
        } else if (i < 1000) {
            return "0" + i;
        } else {
            return String.valueOf(i);
        }
    }

    /**
     * Converte a string versão x.y. e retorna um valor numérico
     *
     * @param version String
     * @return long
     */
    public static long convertVersion(String version) {
        String strVersion = "";

        // Each dot-separated part is padded to four digits and the parts are concatenated:
        // "1.2.10" gives "000100020010", parsed as 100020010.
        String[] array = version.split("\\.");

        for (int i = 0; i < array.length; i++) {
            strVersion += fix4Zeros(array[i]);
        }

        return Long.parseLong(strVersion);
    }

    /**
     * Retorna a mensagem formatada.
     *
     * @param message String
     * @param replacements Object
     * @return String
     */
    public static String formatMessage(String message, Object... replacements) {
        // MessageFormat treats an apostrophe as the start of a quoted section, so in "don't {0}"
        // the {0} is not substituted unless the apostrophe is doubled.
        return new MessageFormat(message).format(replacements);
    }

    public static String translateExpressionForGrid(String expression, WFRForm form) {
        String expressaoConvertida = expression;

        // "<>" is turned into "!=" before parsing so LogicalExpression sees one inequality form.
        expressaoConvertida = expressaoConvertida.replaceAll("<>", "!=");

        if (expressaoConvertida.length() > 0) {
            try {
                // For each variable the parser finds, the first form component bound to that field
                // replaces every occurrence (the name is used as a regex) with
                // this.getData(arguments[0], code); parse failures skip this step.
                LogicalExpression exp = new LogicalExpression(expressaoConvertida);
                for (int i = 0; i < exp.variableNames().length; i++) {
                    List cmps = form.getComponentsByField(exp.variableNames()[i]);

                    if (cmps != null && cmps.size() > 0) {
                        WFRComponent cmp = (WFRComponent) cmps.get(0);
                        expressaoConvertida = expressaoConvertida.replaceAll(exp.variableNames()[i], "this.getData(arguments[0], " + cmp.getCode() + ")");
                    }
                }
            } catch (Exception ex) { /*nao faz nada*/ }

            // COMPONENTE("Total") for a component with code 12 becomes this.getData(arguments[0],
            // 12).
            for (WFRComponent cmp : form.getAllComponents()) {
                expressaoConvertida = expressaoConvertida.replaceAll("COMPONENTE\\(\"" + cmp.getName() + "\"\\)", "this.getData(arguments[0], " + cmp.getCode() + ")");
            }
            
            // COLUNA("...") is matched by the component's description, or, when that is empty, by
            // its field names joined with ';'.
            for (WFRComponent cmp : form.getAllComponents()) {
                if (cmp.getDescription().length() > 0) {
                    expressaoConvertida = expressaoConvertida.replaceAll("COLUNA\\(\"" + cmp.getDescription() + "\"\\)", "this.getData(arguments[0], " + cmp.getCode() + ")");
                } else {
                    String fields = "";
                    
                    for (String field : cmp.getFields()) {
                        if (fields.length() > 0) {
                            fields += ";" + field;
                        } else {
                            fields = field;
                        }
                    }
                    
                    expressaoConvertida = expressaoConvertida.replaceAll("COLUNA\\(\"" + fields + "\"\\)", "this.getData(arguments[0], " + cmp.getCode() + ")");
                }
            }

            // Same operator rewrite as evaluate: "!=" is protected as "<>", the other operators
            // are changed, and it is restored last.
            expressaoConvertida = expressaoConvertida.replaceAll("!=",
                    "<>").replaceAll("",
                    " == ").replaceAll("NULL",
                    "\"\"").replaceAll("\\=",
                    "==").replaceAll("\\|",
                    "||").replaceAll("\\&",
                    "&&").replaceAll("\\\"",
                    "'").replaceAll("<>",
                    "!=");
        }

        return expressaoConvertida;
    }

    public static int[] convertBytes(byte[] in) {
        int[] result = new int[in.length];

        for (int i = 0; i < in.length; i++) {
            // Masking with 0xFF gives unsigned values: byte -1 becomes 255 and -128 becomes 128.
            result[i] = in[i] & 0xFF;
        }
        return result;
    }

    public static String fix2Zeros(String str) {
        // Pads hex digits: "" gives "00", "a" gives "0a", and longer text is returned unchanged.
        if (str.length() == 0) {
            return "00";
        }

        if (str.length() == 1) {
            return "0" + str;
        }

        return str;
    }

    /**
     * Gerar hash md5 como string.
     *
     * @param texto String
     * @return String
     */
    public static String MD5AsString(String texto) {
        // The text is encoded with Settings.CHARSET before hashing.
        return MD5AsString(texto, Settings.CHARSET);
    }
    public static String MD5AsString(String texto, String encode) {
        // A null text or an unsupported encoding gives "".
        if (texto != null) {
            try {
                return MD5AsString(texto.getBytes(encode));
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return "";
    }

    /**
     * @param bytes byte[]
     * @return String
     */
    public static String MD5AsString(byte[] bytes) {
        try {
            java.security.MessageDigest algorithm = java.security.MessageDigest.getInstance("");
            algorithm.update(bytes);
            // The digest bytes are turned unsigned first so Integer.toHexString yields one or two
            // lower-case digits per byte.
            int[] hex = convertBytes(algorithm.digest());

            String digest = "";
            for (int i = 0; i < hex.length; i++) {
                // fix2Zeros keeps every byte two characters wide: 0x0A becomes "0a", not "a".
                digest += fix2Zeros(Integer.toHexString(hex[i]));
            }
            return digest;
        } catch (Exception ex) {
            return "";
        }
    }

	public static String getSignatureFromFile(File file) throws Exception {
		// Hashes the file's length and modification time, not its content, so any rewrite that
		// changes either produces a new value; a missing file gives "". copyFolderTo compares
		// these values to skip unchanged files.
		if (file.exists()) {
			return Functions.MD5AsString(String.valueOf(file.length())
					+ String.valueOf(file.lastModified()));
		}
		return "";
	}

    /**
     * Retorna o hash MD5 do arquivo, resultando em uma string.
     *
     * @param file File
     * @return String
     * @throws java.lang.Exception
     */
    public static String MD5AsStringFromFile(File file) throws Exception {
        DataInputStream inputStream = null;
        FileInputStream fsInputStream = null;

        try {
            // Streams the file in 254-byte chunks instead of loading it whole, unlike fileMD5.
            java.security.MessageDigest algorithm = java.security.MessageDigest.getInstance("");

            fsInputStream = new FileInputStream(file);
            inputStream = new DataInputStream(fsInputStream);
            byte[] buff = new byte[254];

            // The loop relies on FileInputStream.available() reporting the bytes left in the file.
            while (inputStream.available() != 0) {
                int offset = inputStream.read(buff);
                algorithm.update(buff, 0, offset);
            }

            int[] hex = convertBytes(algorithm.digest());

            String digest = "";
            for (int i = 0; i < hex.length; i++) {
                digest += fix2Zeros(Integer.toHexString(hex[i]));
            }

            return digest;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (fsInputStream != null) {
                fsInputStream.close();
            }
        }
    }

    public static File getDir(String path) {
        File file = new File(path);

        // Creates the folder and any parents when missing; the File is returned either way.
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Método utilizado para mostrar a mensagem de erro personalizada no Web.
     *
     * @param out JspWriter
     * @param e Exception
     * @param resources Resources
     * @param wfrForm WFRForm
     */
    public static void showException(JspWriter out, Exception e, Resources resources, WFRForm wfrForm) {
        showException(out, e, resources, wfrForm, null);
    }

    public static void showException(JspWriter out, Exception e, Resources resources, WFRForm wfrForm, ApplicationResources lastHtmlError) {
        // A null exception writes nothing.
        if (e == null) {
            return ;
        }
        
        try {
            // Pipe-marked user text is extracted and translated, then wrapped in an
            // interactionError call and written as a full HTML page; any failure is swallowed.
            String eMsg = handleUserErrorMessage(e, resources, wfrForm, lastHtmlError);
            
            showException(out, getInteractionErrorMessage(eMsg, e, resources, false));
        }catch (Exception ex) {
            
        }
    }

    /**
     * Método utilizado para mostrar a mensagem de erro personalizada no Web.
     *
     * @param out JspWriter
     * @param sCode String
     */
    public static void showException(JspWriter out, String sCode) {
        try {

        	// The page loads Bootstrap, jQuery, the legacy-message flag, the message config and
        	// the message scripts before the given code, so interactionError and HTMLMessage exist
        	// when it runs.
        	out.println("<!doctype html>");
        	out.println("<html>");
        	out.println("<head>");
        	out.println("<meta charset=\"" + Settings.CHARSET + "\">");
        	out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, shrink-to-fit=no\">");
        	out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap.min.css\">");
        	out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/fontawesome/css/all.min.css\">");
            out.println(HTMLConstants.FORM_CSS);
        	out.println("<script type=\"text/javascript\" src=\"assets/jquery.min.js\"></script>");
            out.println("<script type=\"text/javascript\" src=\"assets/bootstrap.min.js\"></script>");
            out.println(legacyMessage());
            out.println(showMessageConfig(null));
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("") + "\"></script>");
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/sweetalert/sweetalert.min.js") + "\"></script>");
            out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/HTMLMessage.js") + "\"></script>");
            // sCode is written raw inside the script block; callers must pass already-escaped
            // JavaScript.
            out.print("<script type=\"text/javascript\">");
            out.print(sCode);
            out.println("</script>");
            out.println("</head>");
            out.println("<body>");
            out.println("</body>");
            out.println("</html>");
        } catch (Exception e) {
        }
    }

    public static String handleUserErrorMessage(String msg) {
        // No form and no translation source, so the extracted text is returned untranslated.
        return handleUserErrorMessage(msg, null, null);
    }

    public static String handleUserErrorMessage(String msg, WFRForm wfrForm, ApplicationResources lastHtmlError) {
        if (msg == null) {
            return null;
        }

        // When pipe-marked text is found, it replaces the full message, e.g. "x |Saldo
        // insuficiente| y" gives "Saldo insuficiente".
        Matcher m = Functions.USER_ERROR_MESSAGE_PATTERN.matcher(msg);

        if (m.find()) {
            String userMessage = m.group(1);
            if (userMessage == null) {
                userMessage = m.group(2);
            }
            // Extracted text shorter than 10 characters is ignored and the whole original is
            // returned: "|Erro|" stays "|Erro|".
            if (userMessage.length() < 10) {
                return msg;
            }
            // With a translation source, the extracted text is used as a key and translated into
            // the thread's language.
            if (lastHtmlError != null) {
                return translate(userMessage, wfrForm, lastHtmlError);
            } else {
                return userMessage;
            }
        } else {
            return msg;
        }
    }

    public static String handleUserErrorMessage(Exception e, Resources resources) {
        return handleUserErrorMessage(e, resources, null, null);
    }

    public static String handleUserErrorMessage(Exception e, Resources resources, WFRForm wfrForm, ApplicationResources lastHtmlError) {
        if (e == null) {
            return null;
        }

        // Webrun exceptions contribute their full shown message, others getMessage(), before pipe
        // handling.
        String msg = getExceptionMessage(e, resources);

        return handleUserErrorMessage(msg, wfrForm, lastHtmlError);
    }

    public static String getExceptionMessage(Throwable e, Resources resources) {
        return getExceptionMessage(e, resources, true);
    }
    
    public static String getExceptionMessage(Throwable e, Resources resources, boolean full) {
        if (e == null) {
            return null;
        }
        
        String msg = null;
        
        // The false and full flags are passed straight to getShowMessage.
        if (e instanceof WebrunException) {
            msg = ((WebrunException) e).getShowMessage(resources, false, full);
        } else {
            msg = e.getMessage();
        }

        return msg;
    }

    public static boolean isPipeUserErrorMessage(String msg) {
        if (msg == null) {
            return false;
        }

        // True when the pattern occurs anywhere in the message.
        return Functions.USER_ERROR_MESSAGE_PATTERN.matcher(msg).find();
    }

    public static void showException(Exception e, PrintWriter out, Resources resources, WFRForm form, ApplicationResources appRes) {
        if (e != null) {
            String msg = getExceptionMessage(e, resources);
            // A blank message becomes the generic text; otherwise the message is recomputed
            // through handleUserErrorMessage so pipe text and translation apply.
            if (msg == null || msg.trim().length() <= 0) {
                msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
            } else {
                msg = handleUserErrorMessage(e, resources, form, appRes);
            }
            out.println(Functions.getInteractionErrorMessage(msg, e, resources, false));
        }
    }

    public static String getIniString(String valor, String valorTermina) {
        // valorTermina is a regular expression, and the greedy (.*) keeps the text before its last
        // match on one line: "a-b-c" with "-" gives "a-b"; no match gives "".
        Matcher m = Pattern.compile("(.*)(" + valorTermina + ")").matcher(valor);
        String valorResultado = "";
        if (m.find()) {
            valorResultado = m.group(1);
        }
        return valorResultado;
    }

    public static String getEndString(String valor, String valorInicia) {
        // Returns the text after the first match of valorInicia on that line: "a-b-c" with "-"
        // gives "b-c"; '.' does not cross line breaks.
        Matcher m = Pattern.compile("(" + valorInicia + ")(.*)").matcher(valor);
        String valorResultado = "";
        if (m.find()) {
            valorResultado = m.group(2);
        }
        return valorResultado;
    }

    /**
     * Formata o texto do objeto excecao formatando que ocorreu erro no formulário e componente, substituindo os atuais códigos e exceção.
     *
     * @param excecao
     * @param wfrForm
     * @return HTMLError
     */
    public static HTMLError formatHTMLError(Exception excecao, WFRForm wfrForm) {
        return formatHTMLError(excecao, null, wfrForm);
    }

    public static HTMLError formatHTMLError(Exception excecao, WFRComponent wfrComponent, WFRForm wfrForm) {
        // Only bundles the exception, component and form into the HTMLError; the message text is
        // produced later by HTMLError.toString().
        HTMLError htmlError = new HTMLError();

        htmlError.COMPONENT = wfrComponent;
        htmlError.FORM = wfrForm;
        htmlError.EXCEPTION = excecao;

        return htmlError;
    }

    /**
     * Formata a mensagem de erro ocorrido no formulário ou componente.
     *
     * @param excecao
     * @param wfrComponent
     * @param wfrForm
     * @param resources
     * @return
     */
    public static String formatError(Exception excecao, WFRComponent wfrComponent, WFRForm wfrForm, Resources resources) {
        String nomeExcecao;

        // The message is resolved before the resource template: Webrun shown message, then
        // getMessage(), then the generic text.
        if (excecao instanceof WebrunException) {
            nomeExcecao = ((WebrunException) excecao).getShowMessage(resources);
        } else if (excecao.getMessage() != null) {
            nomeExcecao = excecao.getMessage();
        } else {
            nomeExcecao = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }

        // Component errors fill a six-argument template (form and component descriptions and
        // codes, component type name, message); form errors use a three-argument template.
        if (wfrComponent != null) {
            return formatMessage(resources.getString(ExceptionMessage.ERROR_FORMATED_COMPONENT_ERROR, wfrForm.getDescription(),
                    wfrForm.getCodeStr(), wfrComponent.getDescription(),
                    wfrComponent.getCodeStr(), HTMLElementFactory.getComponentName(wfrComponent, resources), nomeExcecao));
        } else {
            return formatMessage(resources.getString(ExceptionMessage.ERROR_FORMATED_FORM_ERROR,
                    wfrForm.getDescription(), wfrForm.getCodeStr(),
                    nomeExcecao));
        }
    }

    public static boolean checkJSPAccess(HttpServletRequest request, Writer out) throws Exception {
        boolean result = true;
        Resources resources = null;

        try {

            // The admin interface is cached in the session under "WFRAdmin"; on first use it is
            // built with the request's Resources.
            HTMLAdminInterface wfrInterface = (HTMLAdminInterface) request.getSession().getAttribute("WFRAdmin");

            if (wfrInterface == null) {
                resources = Resources.getInstance(request);
                wfrInterface = new HTMLAdminInterface(resources);
                request.getSession().setAttribute("WFRAdmin", wfrInterface);
                // setMaxInactiveInterval is in seconds, so this sets the session timeout to one
                // hour whenever the admin interface is first created.
                request.getSession().setMaxInactiveInterval(3600);
            }

            wfrInterface.checkJSPAccess(out);
        } catch (Exception e) {
            // Any exception, including an access refusal raised by checkJSPAccess(out), is logged
            // and reported as false.
            result = false;
            logger.error("", "SYSTEM", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Método para compactar o arquivo.
     *
     * @param fileToCompress File
     * @param compressedFile File
     * @throws java.lang.Exception
     */
    public static void compressWithGZIP(File fileToCompress, File compressedFile) throws Exception {
        FileInputStream fis = null;
        GZIPOutputStream gzipos = null;

        try {
            // The input is copied in 1 KB chunks into a GZIP stream over the target file.
            fis = new FileInputStream(fileToCompress);
            gzipos = new GZIPOutputStream(new FileOutputStream(compressedFile));

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                gzipos.write(buffer, 0, len);
            }
        } finally {
            // The input is closed first; closing the GZIP stream writes the trailer, which a
            // reader needs to accept the file.
            if (fis != null) {
                fis.close();
            }

            if (gzipos != null) {
                gzipos.close();
            }
        }
    }

    /**
     * Método para descompactar o conteúdo.
     *
     * @param fileToCompress byte[]
     * @throws java.io.IOException
     * @return String
     */
    public static String uncompressing(byte[] fileToCompress) throws IOException {
        GZIPInputStream gis = null;
        ByteArrayOutputStream bos = null;

        try {
            // Inflates the whole input into memory.
            gis = new GZIPInputStream(new ByteArrayInputStream(fileToCompress));
            bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = gis.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
        } finally {
            if (gis != null) {
                gis.close();
            }

            if (bos != null) {
                bos.close();
            }
        }

        // The inflated bytes are decoded with the platform default charset.
        return (bos == null ? null : new String(bos.toByteArray()));
    }

    /**
     * Indica que toda a string foi compactada com gzip.
     *
     * @param bytes byte[]
     * @return boolean
     */
    public static boolean isGZipCompressed(byte[] bytes) {
        // Requires more than 10 bytes and compares the first two bytes, as upper-case hex via
        // byteToHexString, with the literals here.
        return (bytes != null && bytes.length > 10 && Functions.byteToHexString(bytes[0]).equals("") && Functions.byteToHexString(bytes[1]).equals(""));
    }

    /**
     * Método para trazer em hexadecimal o byte.
     *
     * @param b byte
     * @return String
     */
    public static String byteToHexString(byte b) {

        String hexDigit = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();

        // The signed byte is made unsigned, then the high and low nibbles index the digit table:
        // -1 becomes 255, giving "FF"; 10 gives "0A".
        int i = b & 0xff;
        sb.append(hexDigit.charAt(i / 16));
        //pegando o resto da div por 16 no indice de i para acrescentar na string hexodecimal representada.
        sb.append(hexDigit.charAt(i % 16));

        return sb.toString();
    }

    /**
     * Método para realizar a substituição de parâmetros.
     *
     * @param stringSource String
     * @param parameterName String
     * @param parameterValue String
     * @return String
     */
    public static String replaceParam(String stringSource, String parameterName, String parameterValue) {

        //tratamento para parâmetro conter "\" ou "$"
        //verificar se trata porque estava interferindo utilizando o matcher.appendReplacement
        String newValue = parameterValue == null ? null : Matcher.quoteReplacement(parameterValue);

        // parameterName goes into the regex unquoted and matching ignores case; it finds $name$ or
        // $name:default$, with group 2 holding the default text.
        Matcher matcher = Pattern.compile("\\$(" + parameterName + ")(?::([^\\$]+))?\\$", Pattern.CASE_INSENSITIVE).matcher(stringSource);

        //substituir parâmetros informados, valor padrão.
        String defaultValue = null;
        // The default is read from the first occurrence only and then used for every occurrence.
        if (matcher.find()) {
            defaultValue = matcher.group(2);
        }
        // A null or blank value uses that default, or "" when there is none: "Olá
        // $nome:Visitante$" with null gives "Olá Visitante", with "abc" gives "Olá abc".
        if (newValue == null || newValue.trim().length() == 0) {
            if (defaultValue != null) {
                newValue = defaultValue;
            } else {
                newValue = "";
            }
        }

        // Every occurrence is replaced with the same value; the caller's value was passed through
        // quoteReplacement so '$' and '\' in it stay literal.
        return matcher.replaceAll(newValue);
    }

    /**
     * Formata a data utilizando a formatação regional do webrun
     *
     * @param date
     * @return
     */
    public static String formatDateTime(Date date) {
        // Pattern from the current thread's Resources, with a new formatter per call.
        return new SimpleDateFormat(Resources.getThreadResources().getDateTimePattern()).format(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(Resources.getThreadResources().getDatePattern()).format(date);
    }

    /**
     * Formata a data utilizando um pattern definido
     *
     * @param date
     * @return
     */
    public static String formatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static void formatFinalException(Throwable e, PrintWriter out, HttpServletResponse response, Resources resources) {
        formatFinalException(e, out, response, resources, null, null);
    }

    public static void formatFinalException(Throwable e, PrintWriter out, HttpServletResponse response, Resources resources, WFRForm wfrForm, ApplicationResources appResources) {
        formatFinalException(e, out, response, resources, wfrForm, appResources, false);
    }
    
    public static void formatFinalException(Throwable e, PrintWriter out, HttpServletResponse response, Resources resources, WFRForm wfrForm, ApplicationResources appResources, Boolean nuevaMessage) {
        // Webrun exceptions are rendered in one of three shapes depending on the response content
        // type and the writer class.
        if (e instanceof WebrunException) {
            // XML responses get an <error> element with the message as an HTML-escaped attribute
            // and the stack trace as escaped text.
            if (response.getContentType().startsWith("text/xml")) {
                String eMsg = ((WebrunException) e).getShowMessage(resources);
                if (eMsg == null || eMsg.trim().length() == 0) {
                    eMsg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
                }

                // The XML declaration names Settings.CHARSET.
                out.print("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>");

                out.print("<root>");

                out.print("<error message=\"" + Functions.stringToHTMLString(eMsg) + "\">" + Functions.stringToHTMLString(getStackTrace(e, resources)) + "</error>");

                out.print("</root>");
            } else if (!(out instanceof InnerPrintWriter)) {
                out.println("<!DOCTYPE html>");
                out.println("<html class=\"w-100 h-100\">");
                out.println("<head>");
                out.println("<meta charset=\"" + Settings.CHARSET + "\">");
                out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + Settings.CHARSET + "\">");
                out.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, shrink-to-fit=no\">");
                importScriptsHeader(out, wfrForm);
                out.println("</head>");
                out.println("<body class=\"w-100 h-100\">");
                out.println("<script type=\"text/javascript\">");
                
                // sysCode, idForm and formGUID are declared as page variables only when a form is
                // known.
                if (wfrForm != null) {
                    out.println("var sysCode = \"" + wfrForm.getSystem().getCode() + "\";");
                    out.println("var idForm = \"" + wfrForm.getCode() + "\";");
                    out.println("var formGUID = \"" + wfrForm.getGuid() + "\";");
                }
                
                out.println(getInteractionErrorMessage((WebrunException) e, resources, nuevaMessage));
                out.println("</script>");
                out.println("</body>");
                out.println("</html>");
            } else {
                out.println(getInteractionErrorMessage((WebrunException) e, resources, nuevaMessage));
            }
        } else {
            // Other throwables are written only when a writer exists; with a null writer nothing
            // is output.
            if (out != null) {
                String eMsg = e.getMessage();
                
                if (eMsg == null || eMsg.trim().length() == 0) {
                    // A blank message is taken from the direct cause, one level deep only.
                    if (e.getCause() != null) {
                        eMsg = e.getCause().getMessage();
                    }
                }

                if (eMsg == null || eMsg.trim().length() <= 0) {
                    eMsg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
                } else {
                    // When the system's DesabilitarScript or VersaoSeguranca property is true, the
                    // message is HTML-escaped before pipe handling.
                    if (wfrForm != null && (stringToBoolean(wfrForm.getSystem().getAdvancedProperty("DesabilitarScript")) 
                                            || stringToBoolean(wfrForm.getSystem().getAdvancedProperty("VersaoSeguranca")))) {
                        eMsg = stringToHTMLString(eMsg);
                    }

                    // Pipe-marked text is extracted and translated, as in handleUserErrorMessage.
                    eMsg = handleUserErrorMessage(eMsg, wfrForm, appResources);
                }

                if (response.getContentType().startsWith("text/xml")) {
                    out.print("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>");

                    out.print("<root>");

                    out.print("<error message=\"" + Functions.stringToHTMLString(eMsg) + "\">" + Functions.stringToHTMLString(getStackTrace(e, resources)) + "</error>");

                    out.print("</root>");
                } else {
                    // For regular writers the script headers and an opening <script> tag are
                    // written, but no <html> or <body> tags.
                    if (!(out instanceof InnerPrintWriter)) {
                        importScriptsHeader(out, wfrForm);
                        out.println("<script type=\"text/javascript\">");
                    }
                    out.println(getInteractionErrorMessage(eMsg, e, resources, nuevaMessage));
                    
                    // Report exceptions also hide the main frame's progress message, guarded by
                    // try/catch in case that frame is absent.
                    if (e instanceof WFRReportException) {
                        out.println("try { parent.mainframe.hideMainMessage(); } catch(e) { }");
                    }
                    if (!(out instanceof InnerPrintWriter)) {
                        out.println("</script>");
                    }
                }
            }
        }
    }

    public static void importScriptsHeader(PrintWriter out, WFRForm form) {
        // Emits the CSS and script tags the message API needs; the form's system, when present,
        // supplies the message timer and position.
        if (out != null) {
	        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/bootstrap.min.css\">");
            out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"assets/fontawesome/css/all.min.css\">");
            out.println(HTMLConstants.FORM_CSS);
            out.println(HTMLConstants.FORM_RESPONSIVE_CSS);
            out.println("<script type=\"text/javascript\" src=\"assets/jquery.min.js\"></script>");
	        out.println("<script type=\"text/javascript\" src=\"assets/bootstrap.min.js\"></script>");
            out.println(legacyMessage());
            out.println(showMessageConfig((form != null ? form.getSystem() : null)));
            out.println(HTMLConstants.WFR_JS);
            // Scripts HTMLMessage
            out.println(HTMLConstants.API_SWEETALERT);
            out.println(HTMLConstants.API_MESSAGE);
        }
    }
    
    public static String getPackage(String className) {
        // Drops the last dot segment: "a.b.C" gives "a.b", and a name without dots gives "".
        String[] split = className.split("\\.");
        String pack = "";
        for (int i = 0; i < split.length - 1; i++) {
            if (pack.length() > 0) {
                pack += ".";
            }
            pack += split[i];
        }
        return pack;
    }


    public static void setProxyServer(String host, String port, String username, String password) {

        // Sets JVM-wide system properties, so the proxy applies to every URL connection in the
        // process; nothing is set unless host is non-blank and port non-null.
        if (host != null && host.trim().length() > 0 && port != null) {
            System.setProperty("proxySet", "true");
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("http.nonProxyHosts", "localhost|127\\.0\\.0\\.1");

            if (username != null) {
                System.setProperty("http.proxyUser", username);
            }
            if (password != null) {
                System.setProperty("http.proxyPassword", password);
            }
        }
    }

    public static org.w3c.dom.Document getDocument(String url) throws Exception {
        // Parses with the JDK's internal Xerces DOMParser, reading the stream returned by
        // getURLInputStream.
        DOMParser xmlParser = new DOMParser();
        xmlParser.parse(new InputSource(getURLInputStream(url, null, 0, null, null)));

        return xmlParser.getDocument();
    }

    public static String getURLContent(String url) throws Exception {
        // Delegates to the five-argument getURL with no credentials.
        return Functions.getURL(url, null, 0, null, null);
    }

    public static InputStream getURLInputStream(String url, String login, long reply, String pass, String realm) throws Exception {
        URL fileURL = new URL(url);
        InputStream inputStream = null;

        // Both branches do the same work; HTTPS URLs are only cast to HttpsURLConnection.
        if (url.startsWith("https://")) {
            HttpsURLConnection http = null;

            http = (HttpsURLConnection) fileURL.openConnection();

            // setSettingsProxy installs the default Authenticator before getInputStream actually
            // connects, so proxy credentials are available for this request.
            Functions.setSettingsProxy(url);

            http.setDoInput(true);
            http.setDoOutput(true);
            http.setAllowUserInteraction(false);

            inputStream = http.getInputStream();
        } else {
            URLConnection urlConnection;

            urlConnection = fileURL.openConnection();

            Functions.setSettingsProxy(url);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setAllowUserInteraction(false);

            inputStream = urlConnection.getInputStream();
        }

        return inputStream;
    }

    public static String getURL(String url, String login, long reply, String pass, String realm) throws Exception {
        StringBuffer sb = new StringBuffer();
        DataInputStream inputStream = null;
        BufferedReader inputStreamReader = null;

        try {
            // Lines are read with the platform default charset.
            inputStream = new DataInputStream(Functions.getURLInputStream(url, login, reply, pass, realm));
            inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;

            // readLine strips line terminators and nothing is re-added, so "a\nb" becomes "ab".
            while ((line = inputStreamReader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        }

        return sb.toString();
    }

    public static File generateTempFile(String path, String sufix, File outDir) throws Exception {
        File tmpFile;

        // The counter is seeded once from a random 16-bit value so names differ across restarts,
        // then incremented on every call.
        if (tmpCounter == -1) {
            tmpCounter = new Random().nextInt() & 0xFFFF;
        }

        // The increment is a plain static update.
        tmpCounter++;

        StringBuilder sbFileName = new StringBuilder();

        if (path != null && !path.equals("")) {
            sbFileName.append(path);
        }

        sbFileName.append(tmpCounter);

        // No suffix gives ".tmp".
        if (sufix == null || sufix.trim().equals("")) {
            sbFileName.append(".tmp");
        } else {
            sufix = sufix.trim();
            // A suffix starting with '.' is used as the extension and must be at least four
            // characters, so ".pdf" is accepted and ".js" raises WFRException.
            if (sufix.charAt(0) == '.') {
                if (sufix.length() < 4) {
                    throw new WFRException(ExceptionMessage.ERROR_FILE_SUFIX_MINIMUM_THREE_CHARACTERS);
                }
                sbFileName.append(sufix);
            } else {
                // A suffix without a dot is inserted before ".tmp": path "rep_", suffix "x" and
                // counter 4101 give "rep_4101x.tmp".
                sbFileName.append(sufix).append(".tmp");
            }
        }

        // outDir wins; otherwise .NET uses WFRConfig.dir() + "tmp" + name with no separator added,
        // and Java uses java.io.tmpdir. Only the File object is built; nothing is created on disk.
        if (outDir == null) {
            if (isDotNetPlatform()) {
                tmpFile = new File(WFRConfig.dir() + "tmp" + sbFileName.toString());
            } else {
                tmpFile = new File(System.getProperty("java.io.tmpdir") + "/" + sbFileName.toString());
            }
        } else {
            tmpFile = new File(outDir, sbFileName.toString());
        }

        return tmpFile;
    }

    public static File generateTempFile(String path, String sufix) throws Exception {
        return generateTempFile(path, sufix, null);
    }

    /**
     * Converte uma string no formato delphi para java
     *
     * @param delphiString
     * @return
     */
    public static String delphiStringToJavaStringSingleLine(String delphiString) {
        // null and the two-quote empty literal both become "".
        boolean insideQuotes = false;

        if (delphiString == null || delphiString.equals("''")) {
            delphiString = "";
        }

        for (int i = 0; i < delphiString.length(); i++) {
            // Each apostrophe toggles the inside-quotes flag, so '#' inside a quoted section is
            // left alone.
            if (delphiString.charAt(i) == '\'') {
                insideQuotes = !insideQuotes;
            }

            // Outside quotes, '#' followed by digits is replaced by the character with that code:
            // #65 becomes "A".
            if (!insideQuotes && delphiString.charAt(i) == '#') {
                int j = i + 1;
                String charCode = "";
                // Digits are recognised one character at a time via isNumeric(String), and a space
                // ends the code.
                while (j < delphiString.length() && ((delphiString.charAt(j) != ' ') && isNumeric(String.valueOf(delphiString.charAt(j))))) {
                    charCode += delphiString.charAt(j);
                    j++;
                }
                if (charCode.length() > 0) {
                    // The string is rebuilt in place, so the loop continues over the shortened
                    // text right after the inserted character.
                    delphiString = delphiString.substring(0, i) + ((char) Integer.parseInt(charCode)) + delphiString.substring(j, delphiString.length());
                }
            }
        }

        delphiString = new String(delphiString);

        // After the #-codes, the quote literals are rewritten in this order; doubled quotes are
        // handled before single ones.
        delphiString = delphiString.replaceAll("''", "");
        delphiString = delphiString.replaceAll("'", "");
        delphiString = delphiString.replaceAll("", "'");

        return delphiString;
    }

    public static String delphiStringToJavaString(String delphiScript) {
        StringBuilder javaScript = new StringBuilder();

        if (delphiScript != null && delphiScript.length() > 0) {
            // Lines are trimmed, stripped of '\r', converted one by one and concatenated with no
            // separator.
            String[] lines = delphiScript.split("\n");
            for (String line : lines) {
                javaScript.append(delphiStringToJavaStringSingleLine(line.trim().replaceAll("\r", "").replaceAll("", "")));
            }
        }

        return javaScript.toString();
    }

    public static boolean stringToBoolean(String value) {
        if (value == null) {
            return false;
        }

        // The value is trimmed; "1", "true", "verdade", "verdadeiro", "yes" and "sim" (any case)
        // are true, along with the other literals listed. "0", unlisted text and null are false.
        String tmpValue = value.trim();
        return tmpValue.equals("1") ||
               tmpValue.equalsIgnoreCase("") ||
               tmpValue.equalsIgnoreCase("") ||
               tmpValue.equalsIgnoreCase("") ||
               tmpValue.equalsIgnoreCase("") ||
               tmpValue.equalsIgnoreCase("true") ||
               tmpValue.equalsIgnoreCase("verdade") ||
               tmpValue.equalsIgnoreCase("verdadeiro") ||
               tmpValue.equalsIgnoreCase("yes") ||
               tmpValue.equalsIgnoreCase("sim") ||
               tmpValue.equalsIgnoreCase("");
    }

    public static boolean isNumeric(Object value) {
        // Only java.lang.Number instances count; numeric text does not.
        return (value instanceof java.lang.Number);
    }

    /**
     * Compara dois objetos Webrun, retornando verdadeiro se forem iguais.
     *
     * @param obj1
     * @param obj2
     * @return
     */
    public static boolean objectEquals(Object obj1, Object obj2) {
        // Data wrappers are unwrapped first so wrapped and plain values compare by content.
        Object v1 = Data.getObject(obj1);
        Object v2 = Data.getObject(obj2);

        if (v1 == null && v2 == null) {
            return true;
        } else if (v1 == null || v2 == null) {
            return false;
        }

        // Numbers compare by floatValue, so 1 equals 1.0, and 16777217L equals 16777216L because
        // both round to the same float.
        if (isNumeric(v1) && isNumeric(v2)) {
            return ((Number) v1).floatValue() == ((Number) v2).floatValue();
        } else {
            return v1.equals(v2);
        }
    }

    public static Method getMethod(Object target, String methName) {
        try {
            // Only public no-argument methods are found, including inherited ones; any failure
            // gives null.
            return target.getClass().getMethod(methName);
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static String getClassPathFromClass(Class<?> clazz) {
        try {
            String path = null;
            
            try {
                ProtectionDomain pd = clazz.getProtectionDomain();
                if (pd != null) {
                    CodeSource cs = pd.getCodeSource();
                    
                    if (cs != null) {
                        // '+' is pre-escaped to %2B so URLDecoder keeps plus signs in folder names
                        // instead of turning them into spaces.
                        path = URLDecoder.decode(cs.getLocation().toString().replace("+", "%2B"), "UTF-8");
                        if (isWindows()) {
                            path = path.replace("jar:file:/", "");
                            path = path.replace("!/", "");
                            path = path.replace("file:/", "");
                            path = path.replace("", "");
                        } else {
                            path = path.replace("jar:file:", "");
                            path = path.replace("!", "");
                            path = path.replace("file:", "");
                            path = path.replace("", "");
                        }
                    }
                }
            } catch (Throwable e) {
                logger.error(e);
            }
            
            StringBuilder sb = new StringBuilder();

            // The code source path, when found, goes first; each entry is followed by the OS path
            // separator.
            if (path != null && path.length() > 0) {
                sb.append(path).append(File.pathSeparatorChar);
            }

            if (clazz != null) {
                URL[] urls = new URL[0];
                ClassLoader cl = clazz.getClassLoader();

                // Classes from the bootstrap loader report a null loader, so the thread context
                // loader is used instead.
                if (cl == null) {
                    cl = Thread.currentThread().getContextClassLoader();
                }

                // A loader exposing a public getAllURLs method is preferred; otherwise a
                // URLClassLoader's getURLs is used.
                if (Functions.getMethod(cl, "getAllURLs") != null) {
                    urls = (URL[]) Functions.getMethod(cl, "getAllURLs").invoke(cl);
                } else if (cl instanceof java.net.URLClassLoader) {
                    urls = ((java.net.URLClassLoader) cl).getURLs();
                }

                // When the class's loader gave no URLs, the thread context loader is tried.
                if (urls.length == 0) {
                    cl = Thread.currentThread().getContextClassLoader();
                    if (cl instanceof java.net.URLClassLoader) {
                        urls = ((URLClassLoader) cl).getURLs();
                    }
                }

                for (int i = 0; i < urls.length; i++) {
                    // Each loader URL gets the same plus-sign protection and prefix stripping as
                    // the code source path.
                    path = URLDecoder.decode(urls[i].toString().replace("+", "%2B"), "UTF-8");
                    if (isWindows()) {
                        path = path.replace("jar:file:/", "").replace("!/", "").replace("file:/", "").replace("", "");
                    } else {
                        path = path.replace("jar:file:", "").replace("!", "").replace("file:", "").replace("", "");
                    }
                    sb.append(path).append(File.pathSeparatorChar);
                }
            }

            return sb.toString();
        } catch (Exception e) {
            logger.error(e);
        }
        return "";
    }

    public static String getJarsPath() throws Exception {
        // The base folder is the class folder cut before "classes"; "/lib" under it supplies the
        // jar and zip files.
        String baseFolder = classFolder();
        baseFolder = baseFolder.substring(0, baseFolder.lastIndexOf("classes"));

        StringBuilder sb = new StringBuilder();

        // Only .jar and .zip entries are added, as canonical paths.
        File libFolder = new File(baseFolder + "/lib");
        if (libFolder.exists() && libFolder.isDirectory()) {
            File[] files = libFolder.listFiles();
            String file;
            for (File f : files) {
                file = f.getCanonicalPath();
                if (file.endsWith(".jar") || file.endsWith(".zip")) {
                    sb.append(file).append(File.pathSeparatorChar);
                }
            }
        }

        // Adds the locations of the servlet API classes so generated code compiles against them;
        // the four lookups can repeat the same entries.
        sb.append(getClassPathFromClass(javax.servlet.ServletRequest.class));
        sb.append(getClassPathFromClass(javax.servlet.ServletResponse.class));
        sb.append(getClassPathFromClass(javax.servlet.http.HttpServletRequest.class));
        sb.append(getClassPathFromClass(javax.servlet.http.HttpServletResponse.class));

        return sb.toString();
    }

    public static void compileFile(String fileName, String code) throws Exception {
        compileFile(new String[]{fileName}, code, null);
    }
    
    public static void compileFile(String fileName, String code, String outPath) throws Exception {
        compileFile(new String[]{fileName}, code, null, outPath);
    }
 
    /**
     * Defaults the output folder to classFolder().
     */
    public static void compileFile(String[] fileName, String code, String errorMessage) throws Exception {
        compileFile(fileName, code, errorMessage, Functions.classFolder());
    }

    public static void compileFile(String[] fileNames, String code, String errorMessage, String outPath) throws Exception {
        logger.info("SYSTEM", "", "Compilando: " + code);
        
        // A user-defined compiler takes over entirely, and the javac path below is skipped.
        if (WebrunCompiler.hasUserDefinedCompiler()) {
            WebrunCompiler.compileFile(fileNames, code, outPath);
        } else {
            new File(outPath).mkdirs();
            
            // With an empty class folder nothing is compiled and no error is raised.
            if (Functions.classFolder().length() > 0) {
                //Recuperar parent Folder.
                int i = Functions.classFolder().lastIndexOf("classes");
                String classesPath = Functions.classFolder().substring(0, i);

                // Source encoding, -source and -target come from Settings; the classpath is the
                // jars, the parent of classes, and the class folder; outPath follows the option
                // literal.
                String[] arguments = new String[]{"-encoding", Settings.CHARSET, "-source", Settings.JRE, "-target", Settings.JRE, "-classpath",
                    getJarsPath() + classesPath + File.pathSeparatorChar + Functions.classFolder(), "", outPath};
                
                // File names go after the fixed arguments because javac takes options before
                // sources.
                String[] argumentsFull = new String[arguments.length + fileNames.length];
                
                System.arraycopy(arguments, 0, argumentsFull, 0, arguments.length);
                System.arraycopy(fileNames, 0, argumentsFull, arguments.length, fileNames.length);
                
                StringWriter out = new StringWriter();
    
                // javac is run in-process; its messages go to the StringWriter.
                int result = Main.compile(argumentsFull, new PrintWriter(out, true));
    
                // A non-zero result means failure: javac's output becomes the exception text, is
                // logged with the optional errorMessage, and is rethrown as WFRCompileException.
                if (result != 0) {
                    Exception e = new Exception(out.getBuffer().toString());
    
                    if (errorMessage != null && errorMessage.trim().length() != 0) {
                        logger.error("SYSTEM", "", "Erro de compilação: " + code, errorMessage, e);
                    } else {
                        logger.error("SYSTEM", "", "Erro de compilação: " + code, e);
                    }
                    throw new WFRCompileException(e, ExceptionMessage.ERROR_COMPILE_FAIL, code);
                }
                logger.info("SYSTEM", "", "[" + code + "] Compilado com sucesso.");
            }
        }
    }

    public static Element checkRuleReference(Element e) throws Exception {
        // An element with a REFERENCE attribute is replaced by the /RULE/ACTION element of the
        // same name whose COMPONENTNAME matches; without the attribute, e is returned unchanged.
        String componentName = e.getAttributeValue("REFERENCE");
        if (componentName != null) {
            // The XPath is absolute, so it searches the whole document e belongs to; no match
            // raises WFRException with the referenced name.
            Element referenced = (Element) XPath.newInstance("/RULE/ACTION/" + e.getName() + "[@COMPONENTNAME = '" + componentName + "']").selectSingleNode(e);
            
            if (referenced == null) {
                throw new WFRException(ExceptionMessage.ERROR_INVALID_XML_REFERENCE_NOT_FOUND, componentName);
            }
            
            e = referenced;
        }
        
        return e;
    }

    /*
     * Obtem o tipo do DBF a partir do ResultSet
     */
    private static String getDBFType(ResultSet rsData, int columnIndex) throws Exception {
        // Starts from the driver's type name and overrides it per JDBC type using the column's
        // precision and scale.
        ResultSetMetaData metaData = rsData.getMetaData();

        //Obter o tipo de dados
        String DBFType = metaData.getColumnTypeName(columnIndex);

        //Obter a precisão e o scale
        int scale = metaData.getScale(columnIndex);
        int precision = metaData.getPrecision(columnIndex);

        // VARCHAR with precision 40 gives "VARCHAR(40)", DECIMAL(10,2) gives "NUMERIC(10,2)", and
        // integer types give "NUMERIC(p,0)"; types not listed keep the driver's name.
        switch (metaData.getColumnType(columnIndex)) {
            case java.sql.Types.CHAR:
                DBFType = "CHAR(" + precision + ")";
                break;
            case java.sql.Types.VARCHAR:
                DBFType = "VARCHAR(" + precision + ")";
                break;
            case java.sql.Types.SMALLINT:
                DBFType = "NUMERIC(" + precision + ",0)";
                break;
            case java.sql.Types.INTEGER:
                DBFType = "NUMERIC(" + precision + ",0)";
                break;
            case java.sql.Types.TINYINT:
                DBFType = "NUMERIC(" + precision + ",0)";
                break;
            case java.sql.Types.REAL:
                DBFType = "FLOAT";
                break;
            case java.sql.Types.DATE:
                DBFType = "DATE";
                break;
            // TIME is stored as a five-character text column, and TIMESTAMP loses its time part as
            // DATE.
            case java.sql.Types.TIME:
                DBFType = "VARCHAR(5)";
                break;
            case java.sql.Types.TIMESTAMP:
                DBFType = "DATE";
                break;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.BIGINT:
                DBFType = "NUMERIC(" + precision + "," + scale + ")";
                break;
            case java.sql.Types.FLOAT:
                DBFType = "FLOAT";
                break;
            case java.sql.Types.DOUBLE:
                DBFType = "FLOAT";
                break;
            case java.sql.Types.VARBINARY:
                DBFType = "BLOB";
                break;
            case java.sql.Types.BINARY:
                DBFType = "BLOB";
                break;
            case java.sql.Types.LONGVARBINARY:
                DBFType = "BLOB";
                break;
            // A NULL-typed column keeps the driver's type name, the same as the default.
            case java.sql.Types.NULL:
                DBFType = metaData.getColumnTypeName(columnIndex);
                break;
            case java.sql.Types.OTHER:
                DBFType = "BLOB";
                break;
            case java.sql.Types.JAVA_OBJECT:
                DBFType = "BLOB";
                break;
            case java.sql.Types.CLOB:
                DBFType = "MEMO";
                break;

            case java.sql.Types.BLOB:
                DBFType = "BLOB";
                break;

            case java.sql.Types.BOOLEAN:
                DBFType = "BIT";
                break;
            case java.sql.Types.BIT:
                DBFType = "BIT";
                break;
        }

        return DBFType;
    }

    /*
     * Cria um arquivo DBF substituindo o existente.
     */
    public static void exportResultSetToDBF(ResultSet rsData, String DBFPath) throws Exception {
        //Mudar o file separator
        DBFPath = DBFPath.replace('\\', File.separatorChar).replace('/', File.separatorChar);

        //Carregar o driver DBF
        Class.forName("");
        
        // The target file is deleted first, so each call replaces any earlier export.
        File backup = new File(DBFPath);

        new File(backup.getParent()).mkdirs();

        String DBFName = backup.getName();

        //Remover o arquivo se existir.
        if (backup.exists()) {
            backup.delete();
        }

        // The upper-cased file name, after the replaceFirst below, becomes the table name.
        DBFName = DBFName.toUpperCase();
        DBFName = DBFName.replaceFirst("", "");

        //Obter o nome da tabela
        String tableName = DBFName;

        //Obter a conexão com o banco de dados desejado
        Connection connection = null;

        // versionNumber "03" is passed to the DBF driver as a connection property.
        java.util.Properties props = new java.util.Properties();

        props.setProperty("versionNumber", "03");

        // The connection URL is the literal prefix plus the folder holding the file.
        if (Functions.isLinux()) {
            connection = DriverManager.getConnection("" + backup.getParent(), props);
        } else {
            connection = DriverManager.getConnection("" + backup.getParent(), props);
        }

        // Columns are created from the source metadata names and getDBFType types, separated by
        // commas and line breaks.
        String sql = " CREATE TABLE " + tableName + "(";

        //Recuperar os campos
        ResultSetMetaData metaData = rsData.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String DBFType = getDBFType(rsData, i);
            sql += metaData.getColumnName(i) + " " + DBFType;
            if (i != metaData.getColumnCount()) {
                sql += ", \n";
            }
        }

        sql += ")";

        Statement statementDbf = null;

        try {
            //Obter o pstatement
            statementDbf = connection.createStatement();

            //Criar a tabela DBF
            statementDbf.executeUpdate(sql);
        } finally {
            //Fechar o pstatement
            DBConnection.close(statementDbf);
        }
        // do/while inserts the current row before advancing, so the caller must already have moved
        // rsData onto the first row.
        do {
            //Inserir registro a registro
            try {
                //Monse o insert para DBF
                sql = "INSERT INTO " + tableName + " VALUES (";

                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    sql += "?";
                    if (i != metaData.getColumnCount()) {
                        sql += ", ";
                    }
                }

                sql += ")";

                PreparedStatement statement = null;
                try {
                    //Obter o pstatement
                    statement = connection.prepareStatement(sql);

                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        // Integers are bound with setInt and other non-null values with setObject;
                        // nulls use Types.NULL.
                        if (rsData.getObject(i) != null) {
                            if (rsData.getObject(i) instanceof Integer) {
                                statement.setInt(i, ((Integer) rsData.getObject(i)).intValue());
                            } else {
                                statement.setObject(i, rsData.getObject(i));
                            }
                        } else {
                            statement.setNull(i, Types.NULL);
                        }
                    }
                    //Executar o evento
                    statement.execute();
                    //Confirmar transação
                    connection.commit();
                } finally {
                    DBConnection.close(statement);
                }
            } catch (Exception e) {
                // A failing row is logged and skipped; each successful row is committed
                // separately.
                logger.error("SYSTEM", "", e);
            }
        } while (rsData.next());

        //Fechar a conexão com o banco de dados
        connection.close();
    }

    /**
     * Extrai a lista de valores distintos de uma lista
     *
     * @param list
     * @return
     */
    public static <E> List<E> extractDistinctList(List<E> list) {
        // Keeps the first occurrence of each element, compared by equals, in original order;
        // contains makes it quadratic for long lists.
        List<E> result = new ArrayList<>(list.size());

        for (E itm : list) {
            if (!result.contains(itm)) {
                result.add(itm);
            }
        }

        return result;
    }

    /**
     * Devolve o content-type apropriado para cada extensão
     *
     * @param extension Extensão do arquivo
     * @return String
     */
    public static String getContentType(String extension) {
        String result;

        // Keys in the table are lower-case; an extension not in it gives "application/binary".
        if (contentType.containsKey(extension)) {
            result = contentType.get(extension.toLowerCase());
        } else {
            result = "application/binary";
        }

        return result;
    }

    /**
     * Converte primeira letra do nome da propriedade para maiúsculo
     *
     * @param text
     * @return
     */
    public static String firstToUpper(String text) {
        // Upper-cases the first character and lower-cases the rest: "hELLO" gives "Hello"; text
        // shorter than two characters is upper-cased whole, and "" stays "".
        if (text.length() >= 2) {
            return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
        } else {
            return text.toUpperCase();
        }
    }

    /**
     * Remove caracteres de uma string
     *
     * @param text
     * @param c
     * @return
     */
    public static String removeChar(String text, char c) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != c) {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * Remove caracteres de uma string
     *
     * @param text
     * @param c
     * @return
     */
    public static String removeChars(String text, String c) {
        // Removes every character that appears anywhere in c: ("a-b_c", "-_") gives "abc".
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (c.indexOf(text.charAt(i)) == -1) {
                result.append(text.charAt(i));
            }
        }
        return result.toString();
    }

    public static void setWebrunSelectedSystemCookie(HttpServletResponse response, String system) {
        // Blank names are ignored; the value is trimmed before being stored.
        if (system != null && system.trim().length() > 0) {
            setCookie(response, WEBRUN_SELECTED_SYSTEM_COOKIE, system.trim(), "This cookie defines the last selected system on Webrun.");
        }
    }

    public static void setCookie(HttpServletResponse response, String name, String value, String description) {
        setCookie(response, name, value, description, getSameSite());
    }

    public static void setCookie(HttpServletResponse response, String name, String value, String description, String sameSite) {
        // With no response given, the current thread's response from HTMLInterface is used.
        if (response == null) {
            response = HTMLInterface.CURRENT_RESPONSE.get();
        }
        StringBuilder cookieString = new StringBuilder();
        // The selected-system value passes through Encode.forJavaScript before being written into
        // the header.
        if (name.equals(WEBRUN_SELECTED_SYSTEM_COOKIE)) {
            value = Encode.forJavaScript(value);
        }
        // The header is built by hand as name=value; Max-Age=Integer.MAX_VALUE; SameSite=value, so
        // the cookie outlives the browser session.
        cookieString.append(name).append("=").append(value).append("; ").append("Max-Age").append("=")
                .append(Integer.MAX_VALUE).append("; ").append("SameSite").
                append("=").append(sameSite);
        response.addHeader("Set-Cookie", cookieString.toString());
    }

    public static String getWebrunSelectedSystemCookie(HttpServletRequest request) {
        return getCookie(request, WEBRUN_SELECTED_SYSTEM_COOKIE);
    }

    public static String getCookie(HttpServletRequest request, String name) {
        // With no request given, the current thread's request from HTMLInterface is used.
        if (request == null) {
            request = HTMLInterface.CURRENT_REQUEST.get();
        }
        String result = null;
        Cookie[] c = request.getCookies();

        // Returns the first cookie with an exactly equal name, or null when the request carries
        // none.
        if (c != null) {
            for (Cookie cookie : c) {
                if (cookie.getName().equals(name)) {
                    result = cookie.getValue();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Obtem o hash existente no final do arquivo ou o hash da compilação
     *
     * @param sUserFunctionsPathName
     * @return
     */
    public static int getHashInFileComment(String sUserFunctionsPathName) {
        // -1 means the file is missing, has no marker, or its number does not parse.
        int lRetorno = -1;
        if (exists(sUserFunctionsPathName)) {
            StringBuffer rsFile = Functions.getFileContent(sUserFunctionsPathName);

            String sContent = rsFile.toString();
            // Looks for "@@hash=" and parses the text up to the next '\n': "// @@hash=12345\n"
            // gives 12345.
            int nStart = sContent.indexOf("@@hash=");
            if (nStart > -1) {
                int nEnd = sContent.indexOf("\n", nStart);
                try {
                    lRetorno = Integer.valueOf(sContent.substring(nStart + 7, nEnd));
                } catch (NumberFormatException ex) {
                }
                return lRetorno;
            }
        }
        return lRetorno;
    }

    public static void copyFileTo(File source, File target) throws Exception {
        // A null source or target does nothing.
        if (source == null || target == null) {
            return;
        }

        // Parent folders are created when the target is missing.
        if (!target.exists()) {
            target.getParentFile().mkdirs();
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(target);

            //Garantir a existencia dos diretórios
            target.getParentFile().mkdirs();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            // The modification time is copied in finally, after both streams close, except on
            // .NET; getSignatureFromFile uses it, so a copied file then matches its source and
            // verifyExists skips it next time.
            if (!Functions.isDotNetPlatform()) {
                target.setLastModified(source.lastModified());
            }
        }
    }

    public static void copyIfNotExistsFolderTo(File origem, File destino, boolean createFolder) {
        // verifyExists=true copies only files whose signature differs or that are missing at the
        // destination.
        copyFolderTo(origem, destino, createFolder, true);
    }

    public static void copyFolderTo(File origem, File destino, boolean createFolder) {
        copyFolderTo(origem, destino, createFolder, false);
    }

    public static void copyFolderTo(File origem, File destino, boolean createFolder, boolean verifyExists) {
        try {
            // Both folders must already exist; otherwise the call does nothing.
            if (!origem.isDirectory() || !destino.isDirectory()) {
                return;
            }

            File nDestinyFolder = null;

            // createFolder copies into a subfolder named after origem inside destino; otherwise
            // straight into destino.
            if (createFolder) {
                nDestinyFolder = new File(destino.getAbsolutePath() + File.separatorChar + origem.getName());
            } else {
                nDestinyFolder = destino;
            }
            nDestinyFolder.mkdirs();

            File[] list = origem.listFiles();

            if (list != null) {
                for (int j = 0; j < list.length; j++) {
                    File origemFile = list[j];
                    if (origemFile.isFile()) {
                        boolean copy = true;
                        File destinoFile = new File(nDestinyFolder.getAbsolutePath() + File.separatorChar + origemFile.getName());
                        // An existing destination file is copied only when its length-and-mtime
                        // signature differs from the source's.
                        if (verifyExists) {
                            logger.debug("Verificando arquivo '" + origemFile.getAbsolutePath() + "'");
                            if (destinoFile.exists()) {
                                copy = !(Functions.getSignatureFromFile(origemFile).equals(Functions.getSignatureFromFile(destinoFile)));
                            }
                            if (copy) {
                                logger.debug("Copiando arquivo '" + origemFile.getAbsolutePath() + "'");
                            }
                        }
                        if (copy) {
                            Functions.copyFileTo(origemFile, destinoFile);
                        }
                    } else if (origemFile.isDirectory()) {
                        // Subfolders always recurse with createFolder true, so the tree is
                        // mirrored below the chosen root.
                        copyFolderTo(origemFile, nDestinyFolder, true, verifyExists);
                    }
                }
            }
        } catch (java.lang.Exception e) {
            logger.error("SYSTEM", "SYSTEM", e.getMessage(), e);
        }
    }

    public static void copyFolder(File origem, File destino, boolean createFolder) {
        copyFolder(origem, destino, createFolder, false);
    }

    public static void copyFolder(File origem, File destino, boolean createFolder, boolean verifyExists) {
        try {
            // Only the source must exist; a missing destination is created.
            if (!origem.isDirectory()) {
                return;
            }

            File nDestinyFolder = null;

            // Both branches use destino itself, so files land directly in it with no extra level.
            if (!destino.isDirectory()) {
                nDestinyFolder = destino;
                destino.mkdirs();
            } else {
                nDestinyFolder = destino;
            }

            File[] list = origem.listFiles();

            if (list != null) {
                for (int j = 0; j < list.length; j++) {
                    File origemFile = list[j];
                    if (origemFile.isFile()) {
                        boolean copy = true;
                        File destinoFile = new File(nDestinyFolder.getAbsolutePath() + File.separatorChar + origemFile.getName());
                        if (verifyExists) {
                            logger.debug("Verificando arquivo '" + origemFile.getAbsolutePath() + "'");
                            if (destinoFile.exists()) {
                                copy = !(Functions.getSignatureFromFile(origemFile).equals(Functions.getSignatureFromFile(destinoFile)));
                            }
                            if (copy) {
                                logger.debug("Copiando arquivo '" + origemFile.getAbsolutePath() + "'");
                            }
                        }
                        if (copy) {
                            Functions.copyFileTo(origemFile, destinoFile);
                        }
                    } else if (origemFile.isDirectory()) {
                        // Subfolders recurse through copyFolderTo with createFolder true, keeping
                        // their names.
                        copyFolderTo(origemFile, nDestinyFolder, true, verifyExists);
                    }
                }
            }
        } catch (java.lang.Exception e) {
            logger.error("SYSTEM", "SYSTEM", e.getMessage(), e);
        }
    }

    public static boolean deleteFolder(File pathName) {
        // Deletes depth-first, because a folder can only be removed once empty.
        if (pathName.isDirectory()) {

            File[] files = pathName.listFiles();
            for (int i = 0; i < files.length; i++) {
                File origemFile = files[i];
                if (origemFile.isDirectory()) {
                    deleteFolder(origemFile);
                } else {
                    origemFile.delete();
                }
            }
        }
        // The result reflects only the deletion of pathName itself; failures on children are not
        // reported.
        return pathName.delete();
    }

    public static void createLoading(PrintWriter out, boolean scriptTag, Resources resources) {
        if (scriptTag) {
            out.println("<script type=\"text/javascript\">");
        }
        // Writes, via document.write, a full-page white overlay with id "loading" and a spinner;
        // the optional script tags let the caller embed these lines in an existing script.
        out.println("document.write('<div style=\"position: absolute; width: 100%; height: 100%; left: 0; right: 0; top: 0; bottom: 0; z-index: 9999999; background: #fff;\" id=\"loading\">');");
        out.println("document.write('<div class=\"spinner-border text-primary center-center\" role=\"status\"><span class=\"sr-only\">...</span></div>');");
        out.println("document.write('</div>');");
        if (scriptTag) {
            out.println("</script>");
        }
    }

    public static void writeImageFromGalery(DBConnection conn, String imgGUID, File file) throws Exception {
        ResultSet rs = null;

        try {
            // Looks up the gallery image by GUID; no row means no file is written.
            rs = conn.getResultSetParameterized("SELECT IMG_IMAGEM FROM FR_IMAGEM WHERE IMG_GUID = ?", imgGUID);

            if (rs.next()) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = rs.getBinaryStream("IMG_IMAGEM");
                    // A null blob stream also writes nothing; otherwise parent folders are created
                    // and the bytes copied in 1 KB chunks.
                    if (is != null) {
                        int byteCount = 0;
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        os = new FileOutputStream(file);
                        byte[] byBuff = new byte[1024];
                        int bytesRead = 0;
                        while ((bytesRead = is.read(byBuff)) >= 0) {
                            os.write(byBuff, 0, bytesRead);
                            byteCount += bytesRead;
                        }
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                }
            }
        } finally {
            DBConnection.close(rs);
        }
    }

    public static org.jdom.Document parseXML(String fileName, String xsd) throws Exception {
        return parseXML(fileName, xsd, true);
    }

    public static org.jdom.Document parseXML(String fileName, String xsd, boolean validate) throws Exception {
        org.jdom.Document document = null;

        // A missing file gives null; otherwise the content is read as ISO-8859-1, one char per
        // byte, and parsed.
        if (Functions.exists(fileName)) {
            StringBuffer rsFile = Functions.getFileContent(fileName);

            document = parseXMLString(rsFile.toString(), xsd, validate);
        }

        return document;
    }

    public static org.jdom.Document parseXMLString(String sXML, String xsd, boolean validate) throws Exception {
        org.jdom.Document document = null;
        Reader in = null;
        try {
            // null or blank XML gives null.
            if (sXML != null && sXML.trim().length() > 0) {
                in = new java.io.StringReader(sXML);

                InputSource iSource = new org.xml.sax.InputSource();
                iSource.setCharacterStream(in);
                // SAX ignores an encoding set on an InputSource that supplies a character stream,
                // so the chars from the StringReader are parsed as they are.
                iSource.setEncoding("ISO-8859-1");
                SAXBuilder builder = new SAXBuilder(validate);
                // External general and parameter entities are disabled, so parsing does not fetch
                // or inline outside files.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                // Validation uses XML Schema; a schema file is attached only when the xsd path
                // exists.
                builder.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");

                if (xsd != null) {
                    File file = new File(xsd);
                    if (file.exists()) {
                        builder.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", file);
                    }
                }
                // With validate true, schema violations raise an exception from build.
                document = builder.build(iSource);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return document;
    }

    /**
     * Transforma o Document em String
     *
     * @param doc
     * @return
     */
    public static String documentToString(org.jdom.Document doc) {

        // Raw format with a two-space indent, declaring Settings.CHARSET in the XML header.
        Format format = Format.getRawFormat();
        format.setEncoding(Settings.CHARSET);
        format.setIndent("  ");
        XMLOutputter outputter = new XMLOutputter(format);
        return outputter.outputString(doc);
    }

    /**
     * Transforma o Document em arquivo XML
     *
     * @param doc
     * @param fileName
     * @throws Exception
     */
    public static void documentToXMLFile(org.jdom.Document doc, String fileName) throws Exception {
        saveBytesToFile(documentToString(doc).getBytes(Settings.CHARSET), fileName);
    }

    public static void cleanPath(File location) {
        // Files and subfolders are removed recursively, and per-entry failures are ignored.
        File[] list = location.listFiles();
        if (list != null) {
            for (File value : list) {
                try {
                    if (value.isDirectory()) {
                        cleanPath(value);
                    } else {
                        value.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
        // The folder itself is deleted last, which succeeds only once it is empty.
        location.delete();
    }

    /**
     * Retorna o hash MD5 do arquivo, resultando em uma string.
     *
     * @param file
     * @return
     * @throws java.lang.Exception
     */
    public static String fileMD5(File file) throws Exception {
        // Loads the whole file into memory; MD5AsStringFromFile streams instead.
        return MD5AsString(Functions.getBytesFromFile(file.getAbsolutePath()));
    }

    /**
     * @param name
     * @return
     */
    public static String reduceVariable(String name) {
        return reduceVariable(name, false);
    }

    /**
     * @param name
     * @param diminuto
     * @return
     */
    public static String reduceVariable(String name, boolean diminuto) {
        String result = null;
        // A null name skips both branches and falls to the retry below.
        if (name != null) {
            // diminuto: upper-case, accents translated, trimmed, and the matched characters turned
            // into '_'.
            if (diminuto) {
                String value = Functions.translateAcentos(name.toUpperCase()).trim();
                value = value.replaceAll("", "_");
                result = Pattern.compile("").matcher(value).replaceAll("_");
            } else {
                // Otherwise the matched characters become spaces and each word is capitalised and
                // joined.
                String value = Functions.translateAcentos(name);
                value = Pattern.compile("").matcher(value).replaceAll(" ").trim();
                result = Pattern.compile("").matcher(value).replaceAll(" ").trim();
                result = result.replaceAll("", " ").replaceAll("_", " ").trim();
                result = firstToUpper(result);

                int idx;
                // Each pass capitalises the text after the first space and removes that space;
                // firstToUpper also lower-cases the rest, so this loop alone turns "nome do
                // cliente" into "NomeDoCliente".
                while ((idx = result.indexOf(" ")) != -1) {
                    String endValue = result.substring(idx + 1);
                    result = result.substring(0, idx) + firstToUpper(endValue);
                }
            }
        }
        // An empty result is retried with "Identifier" prefixed to the original name.
        if (result == null || result.trim().length() == 0) {
            result = reduceVariable("Identifier" + name, diminuto);
        }
        return result;
    }

    public static String translateAcentos(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            // A character found in the first lookup string is replaced by the character at the
            // same index in the second; all others are kept.
            int idx = "".indexOf(value.charAt(i));
            if (idx != -1) {
                sb.append("".charAt(idx));
            } else {
                sb.append(value.charAt(i));
            }
        }
        return sb.toString();
    }
    
    public static String removeAccents(String text) {
        // Uses Commons Lang's accent stripping: "ação" gives "acao".
        return StringUtils.stripAccents(text);
    }

    /**
     * Informa se o nomeDaBase = File.separator '*' + extensão
     *
     * @param file
     * @param extensao
     * @return
     */
    public static boolean extensionIS(File file, String extensao) {
        if (file == null) {
            return false;
        }
        return extensionIS(file.getName(), extensao);
    }

    /**
     * Informa se o nomeDaBase = File.separator '*' + extensão
     *
     * @param file
     * @param extensao
     * @return
     */
    public static boolean extensionIS(String file, String extensao) {
        if (file == null) {
            return false;
        }
        // A null extension becomes "".
        if (extensao == null) {
            extensao = "";
        }
        // The extension is placed into the regex unquoted, so its characters act as pattern
        // syntax, and the match must reach the end of the name.
        return file.matches("" + extensao + "$");
    }

    /**
     * Verifica se a tabela existe
     *
     * @param tableName
     * @param conn
     * @return
     */
    public static boolean tableExists(String tableName, DBConnection conn){
        return tableExists(tableName, conn, false);
    }
    public static boolean tableExists(String tableName, DBConnection conn, boolean startFromZeby) {
        boolean result = false;
        // A null connection or blank name gives false without a query.
        if (conn == null || tableName == null || tableName.trim().length() <= 0) {
            return result;
        }
        ResultSet rsCmd = null;
        try {
            // Existence is probed by running a metadata query on the table; any exception,
            // including an absent table, gives false.
            rsCmd = conn.getResultSet4Metadata("select\n1 as x\nfrom\n" + tableName.trim(), startFromZeby);
            result = true;
        } catch (Exception e) {
        } finally {
            DBConnection.close(rsCmd);
        }
        return result;
    }

    /**
     * Mapeia parâmetros de um PreparedStatement
     *
     * @param params Parâmetro variável do tipo Variant
     * @param statement PreparedStatement
     * @throws Exception
     */
    public static void setStatementParams(List<Variant> params, PreparedStatement statement) throws Exception {
        if (statement == null || params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Variant var = params.get(i);

            // NULL parameters use the type from the statement's parameter metadata, falling back
            // to Types.NULL when the driver cannot tell.
            if (var.getType() == WFRRuleType.NULL) {
                try {
                    statement.setNull(i + 1, statement.getParameterMetaData().getParameterType(i + 1));
                } catch (Exception e) {
                    statement.setNull(i + 1, Types.NULL);
                }
            } else if (var.getType() == WFRRuleType.LONG) {
                statement.setLong(i + 1, var.getLong());
            } else if (var.getType() == WFRRuleType.DOUBLE) {
                statement.setDouble(i + 1, var.getDouble());
            } else if (var.getType() == WFRRuleType.BOOLEAN) {
                statement.setBoolean(i + 1, var.getBoolean());
            } else if (var.getType() == WFRRuleType.DATE) {
                // DATE values bind as Timestamp, so their time part is kept.
                statement.setTimestamp(i + 1, new Timestamp(var.getDate().getTime()));
            } else if (var.getType() == WFRRuleType.STRING) {
                statement.setString(i + 1, var.getString());
            } else {
                statement.setObject(i + 1, var.getObject());
            }
        }
    }

    public static void acceptSSL() {
        try {
            // Null key and trust manager arrays make the context use the JSSE default managers;
            // the context uses a new SecureRandom.
            SSLContext sc = SSLContext.getInstance("SSL");
		      sc.init(null, null, new java.security.SecureRandom());
		
		      // Becomes the default socket factory for every HttpsURLConnection in the JVM; errors
		      // are ignored.
		      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    public static String invert(String input) {

        //retornando a letra
        StringBuffer text = new StringBuffer(input);

        int tamanho_string = text.length();
        char auxilar;

        // Swaps characters from both ends toward the middle: "abc" gives "cba", and an odd-length
        // middle character stays put.
        for (int i = 0; i < tamanho_string / 2; i++) {
            auxilar = text.charAt(i);
            text.setCharAt(i, text.charAt(tamanho_string - i - 1));
            text.setCharAt(tamanho_string - i - 1, auxilar);
        }

        return text.toString();

    }
    
    public static String getRuleHash(String ruleName, DBConnection conn) throws Exception { 	 	 	 	
    	    ResultSet rsRegra4Edit = null;
            // "-1" when no rule has that name; a null column value gives null.
            String hash = "-1";
    	    try {
    	        rsRegra4Edit = conn.getResultSetParameterized("SELECT REG_HASH FROM FR_REGRAS WHERE REG_NOME = ?", ruleName);
    	        if (rsRegra4Edit.next()) 	 	 	 	
    	        	hash = rsRegra4Edit.getString("REG_HASH"); 	 	 	 	
    	    } 	 	 	
    	    finally {
    	        DBConnection.close(rsRegra4Edit);
    	    }
    	    
    	    return hash;
    } 	 	 	 
    
    public static boolean isJSRule(String ruleName, DBConnection conn) throws Exception { 	 	 	 	
	    ResultSet rsRegra4Edit = null;
	    // -1 stands for no rule found; the result is true only when REG_DESTINO is 1.
	    int destino = -1;
	    try { 	 	 
	        rsRegra4Edit = conn.getResultSetParameterized("SELECT REG_DESTINO FROM FR_REGRAS WHERE REG_NOME = ?", ruleName);
	                                    	
	        if (rsRegra4Edit.next()) 	 	 	 	
	        	destino = rsRegra4Edit.getInt("REG_DESTINO"); 	 	 	 	
	    } 	 	 	
	    finally { 	 	 	 	
	        DBConnection.close(rsRegra4Edit); 	 	 	 	
	    }
	    
	    return destino == 1;
    }

    public static java.util.Date getLastModifiedDate(String fileName) throws Exception {
        return getLastModifiedDate(new File(fileName));
    }
    
    public static java.util.Date getLastModifiedDate(File file) throws Exception {
        Calendar date = Calendar.getInstance();
        
        // A missing file gets the fixed date in the else branch, in the default time zone; the
        // millisecond field keeps the value Calendar.getInstance() had.
        if (file != null && file.exists()) {
            date.setTimeInMillis(file.lastModified());
        } else {
            date.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        }
        
        return date.getTime();
    }

    /**
     * Obtem o Locale a partir do Request.
     *
     * @param request
     * @return Locale
     */
    public static Locale getLocale(HttpServletRequest request) {
        if (request != null) {
            // Walks the browser's Accept-Language list in preference order and returns the first
            // locale whose toString() is a supported language key.
            Enumeration locales = request.getLocales();
            while (locales.hasMoreElements()) {
                Locale locale = (Locale) locales.nextElement();
                // No supported match, or a null request, gives Resources.DEFAULT_LOCALE.
                if (Resources.getLanguages().get(locale.toString()) != null) {
                    return locale;
                }
            }
        }
        return Resources.DEFAULT_LOCALE;
    }

    public static Locale getLocale(String lang) {
        Locale locale;
        if (lang != null && lang.trim().length() > 0) {
            // "pt" gives Locale("pt"), "pt_BR" gives Locale("pt","BR"), and a third part becomes
            // the variant; parts beyond three are ignored.
            String[] parts = lang.split("_");
            if (parts.length == 1) {
                locale = new Locale(parts[0], "", "");
            } else if (parts.length == 2) {
                locale = new Locale(parts[0], parts[1], "");
            } else {
                locale = new Locale(parts[0], parts[1], parts[2]);
            }
        } else {
            locale = Resources.DEFAULT_LOCALE;
        }
        return locale;
    }

    /**
     * Traduz a key passada por parâmetro para o formulário especificado.
     *
     * @param key
     * @param wfrForm
     * @param htmlError
     * @param parameters
     * @return
     */
    public static String translate(String key, WFRForm wfrForm, ApplicationResources htmlError, Object... parameters) {
        // The form's IDIOMA_BASE property is the source language; without a form it is null.
        if (wfrForm == null) {
            return translate(key, (String) null, htmlError, parameters);
        } else {
            return translate(key, wfrForm.getProperty(ComponentProperty.IDIOMA_BASE), htmlError, parameters);
        }
    }

    /**
     * Traduz a key passada por parâmetro.
     *
     * @param key
     * @param baseLanguage
     * @param htmlError
     * @param parameters
     * @return
     */
    public static String translate(String key, String baseLanguage, ApplicationResources htmlError, Object... parameters) {
        // The target language is the thread's Resources locale when present, otherwise the
        // translation source's own base language.
        String toLanguage = htmlError.getBaseLanguage();

        Resources resources = Resources.getThreadResources();
        if (resources != null) {
            toLanguage = resources.getLocale().toString();
        }

        key = htmlError.translate(key, baseLanguage, toLanguage);
        // MessageFormat runs only when parameters are given, so untranslated keys without
        // parameters keep any apostrophes.
        if (parameters != null && parameters.length > 0) {
            key = Functions.formatMessage(key, parameters);
        }
        return key;
    }

    /**
     * Normaliza expressão de condições do método verifySQLRule
     *
     * @param expression
     * @return
     */
    public static String normalizeExpression(String expression) {
        // Two passes: first comparison operators are folded into single-character markers, then
        // each marker is expanded to its JavaScript operator with spaces; " mod " becomes " % ".
        String expresao = expression;

        expresao = expresao.replaceAll("!=", "").replaceAll("<>", "").replaceAll(">=", "").replaceAll("<=", "").replaceAll("==", "=").replaceAll("&&", "&").replaceAll("", "|").replaceAll("\"", "'");
        expresao = expresao.replaceAll("&", " && ").replaceAll("\\|", " || ").replaceAll("=", " == ").replaceAll("", " != ").replaceAll("", " >= ").replaceAll("", " <= ").replaceAll(" mod ", " % ");

        // Each " div " is replaced by a Math.floor division until none remain.
        while (expresao.contains(" div ")) {

            int divPos = expresao.indexOf(" div ");

            String operators[] = {expresao.substring(0, divPos).trim(), expresao.substring(divPos + 5).trim()};

            String firstOp = null;
            String secondOp = null;

            // A left operand ending in ')' is grown from '(' pieces until its open and close
            // counts match; otherwise it is the last piece of the split.
            if (operators[0].charAt(operators[0].length() - 1) != ')') {
                String arrayTemp[] = operators[0].split("");
                firstOp = arrayTemp[arrayTemp.length - 1];

            } else {
                // Splitting on '(' drops the parentheses, so each piece is given back its '(' as
                // it is added.
                String[] arrayTemp = operators[0].split("\\(");

                int i = arrayTemp.length - 1;
                firstOp = "(" + arrayTemp[i--];

                while (Functions.countOpenParenthesis(firstOp) != Functions.countCloseParenthesis(firstOp)) {
                    firstOp = "(" + arrayTemp[i--] + firstOp;

                }

            }

            if (operators[1].charAt(0) != '(') {
                String arrayTemp[] = operators[1].split("");
                secondOp = arrayTemp[0];
            } else {
                // A right operand starting with '(' is taken from ')' pieces until the counts
                // match.
                String[] arrayTemp = operators[1].split("\\)");

                int i = 0;
                secondOp = arrayTemp[i++] + ")";

                while (Functions.countOpenParenthesis(secondOp) != Functions.countCloseParenthesis(secondOp)) {
                    secondOp = arrayTemp[i++] + ")" + secondOp;
                }

            }

            // Once the loop has "(a+b) div (c)", it writes " Math.floor( (a+b) / (c) ) " in its
            // place.
            String divExpresion = firstOp + " div " + secondOp;
            String replaceExp = " Math.floor( " + firstOp + " / " + secondOp + " ) ";
            expresao = expresao.replace(divExpresion, replaceExp);
        }
        // The surrounding spaces keep operators at either end separated from neighbouring text
        // once the result is embedded.
        expresao = " " + expresao + " ";
        return expresao;
    }

    /**
     * Retorna a quantidade de parenthesis de abertura.
     *
     * @param expresao
     * @return
     */
    public static int countOpenParenthesis(String expresao) {
        int total = 0;
        for (int i = 0; i < expresao.length(); i++) {
            if (expresao.charAt(i) == '(') {
                total++;
            }
        }
        return total;
    }

    /**
     * Retorna a quantidade de parenthesis de fechamento.
     *
     * @param expresao
     * @return
     */
    public static int countCloseParenthesis(String expresao) {
        int total = 0;
        for (int i = 0; i < expresao.length(); i++) {
            if (expresao.charAt(i) == ')') {
                total++;
            }
        }
        return total;
    }

    /**
     * Composite format is FieldValue[field|value], repeated with no separator between items.
     */
    public static final String startCompositeValue = "FieldValue[";
    public static final String middleCompositeValue = "|";
    public static final String finalCompositeValue = "]";

    public static final String regexStartCompositeValue = "FieldValue\\[";
    public static final String regexFinalCompositeValue = "\\]";

    /**
     * Cria um composto de valores de campo para integrar o dados com o banco de dados.
     *
     * @param fields
     * @param values
     * @return
     */
    public static String createCompositeValue(String[] fields, String[] values) {
        String composto = "";
        // Stops at the shorter array: {"A","B"} and {"1","2"} give
        // "FieldValue[A|1]FieldValue[B|2]".
        for (int i = 0; i < fields.length && i < values.length; i++) {
            composto += Functions.startCompositeValue + fields[i] + Functions.middleCompositeValue + values[i] + Functions.finalCompositeValue;
        }
        return composto;
    }

    /**
     * Converte o Composto de valores e campos em um Map.
     *
     * @param composite
     * @return
     */
    public static Map<String, String> extractCompositeValue(String composite) {
        Map<String, String> map = new LinkedHashMap<>();
        // The non-greedy group ends at the first ']', so a value containing ']' is cut there;
        // LinkedHashMap keeps field order.
        Matcher matcher = Pattern.compile(Functions.regexStartCompositeValue + "(.+?)" + Functions.regexFinalCompositeValue).matcher(composite);
        while (matcher.find()) {
            String fieldAndValue = matcher.group(1);
            // The split is at the first '|', so the value may itself contain '|':
            // "FieldValue[A|x|y]" gives A mapped to "x|y".
            int idx = fieldAndValue.indexOf(Functions.middleCompositeValue);
            map.put(fieldAndValue.substring(0, idx), fieldAndValue.substring(idx + 1));
        }
        return map;
    }

    public static String replaceCompositeValue(String composite, String field, String value) {
        // Replaces only the first occurrence's value: ("FieldValue[A|1]FieldValue[B|2]", "B", "9")
        // gives "FieldValue[A|1]FieldValue[B|9]".
        String start = Functions.startCompositeValue + field + Functions.middleCompositeValue;
        int idx = composite.indexOf(start) + start.length();
        int idxEnd = composite.substring(idx).indexOf(Functions.finalCompositeValue);
        return composite.substring(0, idx) + value + composite.substring(idx + idxEnd);
    }

    /**
     * Método para trazer o recurso informado.
     *
     * @param request
     * @param response
     * @param fileRequested
     * @throws Exception
     */
    public static void forwardResource(HttpServletRequest request, HttpServletResponse response, File fileRequested) throws Exception {

        //Formatar em inglês para o cabeçalho Last-Modified.
        SimpleDateFormat sdf = new SimpleDateFormat("", java.util.Locale.US);

        //Obter a requisição URL e desmontar
        URL urlTemp = new URL(URLDecoder.decode(request.getRequestURL().toString(), "UTF-8"));
        // The content type comes from the extension in the request URL.
        String fileExt = urlTemp.getFile().toLowerCase().substring(urlTemp.getFile().toLowerCase().lastIndexOf(".") + 1);
        // Last-Modified and ETag come from the file under WFRConfig.dir() named by the URL path
        // without the context path (used as a regex in replaceFirst), while the body is streamed
        // from fileRequested.
        File fileSource = new File(WFRConfig.dir() + urlTemp.getFile().replaceFirst(request.getContextPath(), ""));

        response.addHeader("Content-Type", getContentType(fileExt));
        response.addHeader("Last-Modified", sdf.format(new java.util.Date(fileSource.lastModified())));
        // The ETag is the absolute value of File.hashCode(), which depends on the path, not the
        // content.
        response.addHeader("ETag", String.valueOf(Math.abs(fileSource.hashCode())));
        response.addHeader("Connection", "Keep-Alive");
        response.addHeader("Proxy-Connection", "Keep-Alive");

        InputStream is = null;

        try {
            is = new FileInputStream(fileRequested);

            // The body is copied in 1 KB chunks to the response output stream and flushed.
            OutputStream os = response.getOutputStream();
            int len = 0;

            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            // Read or write failures are logged and the method returns normally; headers already
            // sent stay in place.
            logger.error("SYSTEM", "", e);
            return;

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Indica que uma classe implementa uma ou mais interfaces.
     *
     * @param clazz
     * @param implementedClass
     * @return
     */
    public static boolean implementsOrExtends(Class<?> clazz, Class<?> implementedClass) {
        // True when clazz equals, extends or implements implementedClass: (ArrayList.class,
        // List.class) is true, and the reverse is false.
        return implementedClass.isAssignableFrom(clazz);
    }

    /**
     * Recupera o Json e converte para um objeto MAP.
     *
     * @param json
     * @return
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, String> fromJson(String json) {
        // null becomes ""; Gson returns null for empty input, which is then turned into an
        // immutable empty map.
        if (json == null) {
            json = "";
        }
        Map<String, String> map = new GsonBuilder().create().fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
        if (map == null) {
            return Collections.emptyMap();
        } else {
            return map;
        }
    }

    public static final String toJson(Map<String, String> map) {
        // A null map serialises as "{}".
        if (map == null) {
            map = Collections.emptyMap();
        }
        return new GsonBuilder().create().toJson(map, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static boolean isSQLInteger(int sqlType, int columnSize, int columnDecimalDigits) {
        // DECIMAL and NUMERIC count as integer only when columnSize is 0 and decimal digits are
        // non-zero.
        return (sqlType == Types.TINYINT || sqlType == Types.BIGINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && columnSize == 0 && columnDecimalDigits != 0));
    }

    public static boolean isSQLDouble(int sqlType, int columnSize, int columnDecimalDigits) {
        // 100 e 101: BINARY_FLOAT e BINARY_DOUBLE do Oracle
        return (sqlType == Types.FLOAT || sqlType == Types.DOUBLE || sqlType == Types.REAL || sqlType == 101 || sqlType == 100 || (sqlType == Types.NUMERIC && columnSize == 0 && columnDecimalDigits == 0) || ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && columnSize != 0));
    }

    public static boolean isSQLNumeric(int sqlType, int columnSize, int columnDecimalDigits) {
        // Requires positive size and digits, so NUMERIC(10,2) is true here and also true for
        // isSQLDouble; callers decide which test comes first.
        return ((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) && columnSize > 0 && columnDecimalDigits > 0);
    }

    public static boolean isSQLBoolean(int sqlType) {
        return (sqlType == Types.BIT || sqlType == Types.BOOLEAN);
    }

    public static boolean isSQLTimestamp(int sqlType) {
        return (sqlType == Types.TIMESTAMP);
    }

    public static boolean isSQLDate(int sqlType) {
        // TIMESTAMP is true here and in isSQLTimestamp alike.
        return (sqlType == Types.DATE || sqlType == Types.TIMESTAMP);
    }

    public static boolean isSQLTime(int sqlType) {
        return (sqlType == Types.TIME);
    }

    public static boolean isSQLChar(int sqlType) {
        return (sqlType == Types.CHAR);
    }
    
    public static Map<String, Object> objectToMap(Object bean) {
        // A null bean gives an immutable empty map.
        if (bean == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            // Every public no-argument getter, getClass included, is called; keys drop the "get"
            // prefix, so getNome gives "Nome" and getClass gives "Class".
            if (name.startsWith("get") && m.getParameterTypes().length == 0) {
                try {
                    map.put(name.substring(3), m.invoke(bean));
                } catch (Exception e) {
                    // A getter that throws is stored under its full method name with a null value.
                    map.put(name, null);
                }
            }
        }
        return map;
    }
    
    public static String exceptionToXML(Throwable thr, Resources resources) {
        // null resources default to the current thread's Resources.
        if (resources == null) {
            resources = Resources.getThreadResources();
        }
        // Webrun exceptions render their own XML; others fill the generic XML_ERROR template.
        if (thr instanceof WebrunException) {
            return ((WebrunException) thr).toXML(resources);
        }
        String message = Functions.stringToXMLString(getExceptionMessage(thr, resources, false));
        String trace = Functions.stringToXMLString(Functions.getStackTrace(thr, resources, false));

        // A fixed code string, the XML-escaped message and the trace fill the template's three
        // slots.
        String params[] = new String[]{
            "00000",
            message,
            trace
        };
        return Functions.formatMessage(WebrunException.XML_ERROR.toString(), (Object[]) params);
    }

    /**
     * Aceita:
     * C:\\teste\\xx\\
     * C:\teste\\xx\
     * C:\teste\xx
     * C:\teste/x2
     * temp/
     * 
     * @param path
     * @return 
     */    
    public static String getAbsoluteFolder(String path) {
        // Blank input gives WFRConfig.dir() plus a separator; otherwise the path is trimmed and a
        // separator is appended when the first pattern matches.
        if (path != null && path.trim().length() != 0) {
            path = path.trim();
            if (path.matches("")) {
                path += File.separator;
            }
            if (path.matches("")) {
                return path;
            }
            // A path the second pattern does not match is resolved under WFRConfig.dir().
            return WFRConfig.dir() + File.separator + path;
        }
        return WFRConfig.dir() + File.separator;
    }

    /**
     * Converte o comando em uma lista. String com separação por espaço sendo uma lista de objetos.
     *
     * @param command
     * @return
     */
    public static List<String> commandToList(String command) {
        // null or blank gives an immutable empty list.
        if (command == null || command.trim().length() == 0) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        String argument = "";
        boolean firstQuote = false;
        boolean process = false;
        // Splits on spaces, while double quotes group text that may contain spaces; the quote
        // characters themselves are dropped.
        for (int i = 0, len = command.length(); i < len; ++i) {
            char chr = command.charAt(i);
            // A closing quote adds the collected argument even when empty, so a pair of quotes
            // with nothing between them yields "".
            if (chr == '\"') {
                if (!firstQuote) {
                    process = true;
                    firstQuote = true;
                    continue;
                } else {
                    list.add(argument);
                    process = false;
                    firstQuote = false;
                    argument = "";
                    continue;
                }
            }
            if (!process) {
                process = true;
            }
            // Inside quotes spaces are kept; outside quotes they are not collected.
            if (process && (firstQuote || chr != ' ')) {
                argument += chr;
            }
            // Outside quotes a space adds the collected argument when non-empty and starts a new
            // one, so runs of spaces produce no empty entries.
            if (process && chr == ' ' && !firstQuote) {
                if (argument.length() > 0) {
                    list.add(argument);
                }
                process = false;
                argument = "";
            }
        }
        ((ArrayList<String>) list).trimToSize();
        return list;
    }

    /**
     * Indica se a relatório possui subConexão
     *
     * @param system
     * @param report
     * @return 
     */
    public static boolean reportHasBridge(WFRSystem system, String report) {
        // True when report.data exists under the system code and report name in the bridge folder.
        return new File(WFRConfig.reportsDir() + "/bridge/" + system.getCode() + "/" + report + "/report.data").exists();
    }

    public static <T> boolean listFindObject(List<T> list, T obj, String... fields) throws Exception {
        return listFindObject(list, obj, false, false, false, fields);
    }

    public static <T> boolean listFindObject(List<T> list, T obj, boolean ignoreAcentos, boolean ignoreCase, boolean trim, String... fields) throws Exception {
        // A null or empty list gives false; otherwise the first matching element ends the scan.
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (compareObjects(obj, list.get(i), ignoreAcentos, ignoreCase, trim, fields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se os objetos (getters) são iguais.
     *
     * @param <T>
     * @param obj1
     * @param obj2
     * @param fields (exemplo: getNome ou nome)
     * @return
     */
    public static <T> boolean compareObjects(T obj1, T obj2, String... fields) throws Exception {
        return compareObjects(obj1, obj2, false, false, false, fields);
    }

    public static <T> boolean compareObjects(T obj1, T obj2, boolean ignoreAcentos, boolean ignoreCase, boolean trim, String... fields) throws Exception {
        // The same reference, or two nulls, is true even without fields; a single null or no
        // fields gives false.
        if (obj1 == obj2) {
            return true;
        } else if (obj1 == null || obj2 == null || fields == null || fields.length == 0) {
            return false;
        }
        for (String field : fields) {
            // A name without "get" becomes "get" plus firstToUpper(name), which lower-cases the
            // rest, so "dataNasc" looks up getDatanasc; pass "getDataNasc" for camel-case getters.
            // A missing getter throws NoSuchMethodException.
            Method method1 = obj1.getClass().getMethod((field.startsWith("get") ? field : "get" + firstToUpper(field)), (Class<?>[]) null);
            Method method2 = obj2.getClass().getMethod((field.startsWith("get") ? field : "get" + firstToUpper(field)), (Class<?>[]) null);
            Object value1 = method1.invoke(obj1, (Object[]) null);
            Object value2 = method2.invoke(obj2, (Object[]) null);
            // Values compare by toString() after the optional accent, case and trim adjustments.
            if (value1 != null && value2 != null) {
                String text1 = value1.toString();
                String text2 = value2.toString();
                if (ignoreAcentos) {
                    text1 = Functions.translateAcentos(text1);
                    text2 = Functions.translateAcentos(text2);
                }
                if (ignoreCase) {
                    text1 = text1.toUpperCase();
                    text2 = text2.toUpperCase();
                }
                if (trim) {
                    text1 = text1.trim();
                    text2 = text2.trim();
                }
                if (!text1.equals(text2)) {
                    return false;
                }
            } else if (value1 != value2) {
                // One null and one non-null value count as different.
                return false;
            }
        }
        return true;
    }

    /**
     * Verifica se o código fonte está em DotNet
     * 
     * @param source
     *
     * @return
     */
    public static boolean isDotNetSource(String source) {
        return source.matches("");
    }

    /**
     * Verifica se o formulário ou usuário é interno, do sistema
     *
     * @param codeFormulario Código do Formulário ou Usuário a ser avaliado
     * @return
     */
    public static boolean isExternalUserOrForm(String codeFormulario) {
        // True for null, empty, "WEBRUN_DEFAULT" and "wfruser".
        return (codeFormulario == null || codeFormulario.length() == 0 || "WEBRUN_DEFAULT".equals(codeFormulario) || "wfruser".equals(codeFormulario));
    }
    
    /**
     * Ajustar o diretório informado.
     * 
     * @param dir
     * @return 
     */
    public static String adjustReportDir(String dir) {
        if (dir != null && dir.length() > 0) {
            // Backslashes become '/', then the placeholder matched by the first pattern becomes
            // WFRConfig.dir() and $drive$ becomes WFRConfig.drive().
            dir = dir.replace('\\', '/').replaceAll("", WFRConfig.dir().replace('\\', '/')).replaceAll("\\$drive\\$", WFRConfig.drive());
        }
        return dir;
    }
    
    public static String getSessionID(HttpServletRequest request) {
		if (request != null) {
			// A JSESSIONID cookie wins over the session object.
			if (request.getCookies() != null) {
				for (Cookie cookie : request.getCookies()) {
					if ("JSESSIONID".equals(cookie.getName())) {
						return cookie.getValue();
					}
				}
			}
			// getSession() creates a session when none exists, so this call can start one.
			if (request.getSession() != null) {
				return request.getSession().getId();
			}
		}
		return "";
    }
    
    public static String getMemoryReportSubconnectionFolder(WFRSystem system) {
        // When memory sub-connections are enabled, the folder is keyed by the system's
        // folder-settings code; otherwise by the system code.
        if (Functions.stringToBoolean(system.getAdvancedProperty("Relatorio:ConexaoAdicional:UsarDaMemoria"))) {
            return WFRConfig.systemsDir() + "/memorySubConnections/" + system.getFolderSettingsCode();
        } else {
            return WFRConfig.systemsDir() + "/_subConnections/" + system.getCode();
        }
    }

    public static String stringRepeat(String str, int times) {
        StringBuilder sb = new StringBuilder();

        // ("ab", 3) gives "ababab"; zero or negative times give "".
        for (int i = 0; i < times; i++) 
            sb.append(str);

        return sb.toString();
    }
    
    public static boolean isReCaptchaDefined(int failAcess) {
        // No private key configured means reCAPTCHA is off.
        if (WFRConfig.config().get("ReCaptcha", "PrivateKey").trim().length() == 0) {
            return false;
        }
        
        int showFromAttempt = 0;
        
        // ShowFromAttempt is clamped to 0–5, so 9 becomes 5 and -2 becomes 0; non-numeric text
        // keeps 0.
        String value = WFRConfig.config().get("ReCaptcha", "ShowFromAttempt").trim();
        if (value.length() > 0) {
            try {
                showFromAttempt = Integer.parseInt(value);
                showFromAttempt = Math.max(showFromAttempt, 0);
                showFromAttempt = Math.min(showFromAttempt, 5);
            } catch(NumberFormatException e) {
                
            } 
        }
        
        // 0 shows the captcha on every attempt; with 3, failAcess 2 gives false and 3 gives true.
        if (showFromAttempt <= 0) {
            return true;
        }
        
        if (failAcess >= showFromAttempt) {
            return true;
        }
        
        return false;       
        
    }

    public static void checkLoginReCaptcha(HttpServletRequest httpRequest) throws WFRUserNotLogged {
        String privateKey = WFRConfig.config().get("ReCaptcha", "PrivateKey");
        // Challenge and response are taken from request parameters first and from request
        // attributes when absent.
        String challenge = httpRequest.getParameter("recaptcha_challenge_field");
        String response = httpRequest.getParameter("recaptcha_response_field");

        //se não vierem como parâmetros, os valores são recuperados dos atributos da requisição.
        if (challenge == null && httpRequest.getAttribute("recaptcha_challenge_field") != null) {
            challenge = httpRequest.getAttribute("recaptcha_challenge_field").toString();
        }

        if (response == null && httpRequest.getAttribute("recaptcha_response_field") != null) {
            response = httpRequest.getAttribute("recaptcha_response_field").toString();
        }

        // Both values are required; a missing one fails as a bad challenge.
        if (challenge != null && response != null) {
            ReCaptchaResponse reCaptchaResponse = getReCaptchaResponse(httpRequest, privateKey, challenge, response);
            if (!reCaptchaResponse.isValid()) {
                String errorMsg = reCaptchaResponse.getErrorMessage();

                // Known reCAPTCHA error codes map to specific messages, and any other code falls
                // back to the incorrect-answer message.
                if ("incorrect-captcha-sol".equals(errorMsg)) {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
                } else if ("invalid-request-cookie".equals(errorMsg)) {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
                } else if ("invalid-site-private-key".equals(errorMsg)) {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_PRIVATE_KEY);
                } else {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
                }

            }
        } else {
            throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
        }

    }
    
    public static ReCaptchaResponse getReCaptchaResponse(HttpServletRequest request, String privateKey, String challenge, String response) throws WFRUserNotLogged {
        // The client's remote address is sent along with the answer for verification.
        String remoteAddr = request.getRemoteAddr();
        ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
        reCaptcha.setPrivateKey(privateKey);

        return reCaptcha.checkAnswer(remoteAddr, challenge, response);

    }
    
    public static String xmlToJson(String xmlString) throws Exception {
        // org.json turns elements into keys and repeated elements into arrays.
        JSONObject json = XML.toJSONObject(xmlString);

        return JSONObject.valueToString(json);
    } 
    
    public static String jsonToXml(String jsonString) throws Exception {
        JSONObject json = new JSONObject(jsonString);
        return XML.toString(json);
    } 
    
    /**
     * Realiza a busca por extensão de arquivo.
     * 
     * @param filterBy
     * @param patternsExt new String[]{"**\\*.class"};
     * @return 
     */
    public static List<File> searchFilesWithExtension(String filterBy, String[] patternsExt, boolean caseSensitive) {
        List<File> returnLst = new ArrayList<>();

        // Ant DirectoryScanner matches the include patterns relative to filterBy; case sensitivity
        // is the caller's choice.
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setIncludes(patternsExt);
        scanner.setBasedir(filterBy);
        scanner.setCaseSensitive(caseSensitive);
        scanner.scan();

        for (String f : scanner.getIncludedFiles()) {
            // Scanner results are relative paths, so the base folder is prefixed to each.
            returnLst.add(new File(filterBy + File.separatorChar + f));
        }
        
        return returnLst;
    }
    
	public static boolean checkBroserRequirements(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Minímo usando CSS3 necessário
		Integer minFirefoxVersion = 18;
		Integer minSafariVersion = 51;
		Integer minChromeVersion = 18;
		Integer minIEVersion = 9;
		Integer minEdgeVersion = 15;

		// A missing User-Agent makes every flag false, so the check passes.
		String userAgent = request.getHeader("user-agent");
		boolean isMSIE = userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident"));
		boolean isIE11 = userAgent != null && userAgent.contains("");
		boolean isEdge = userAgent != null && userAgent.contains("");

		// Chrome is excluded when Edge is detected, because Edge user agents also carry Chrome
		// tokens.
		boolean isChrome = userAgent != null && !isEdge && (userAgent.contains("Chrome/") || userAgent.contains(""));
		boolean isFirefox = userAgent != null && (userAgent.contains("Firefox/") || userAgent.contains(""));

		// Safari is assumed only when no other engine matched, since other browsers also send
		// "Safari/".
		boolean isSafari = userAgent != null && !isEdge && !isChrome && !isFirefox && userAgent.contains("Safari/");

		String version = "1";

		if (isFirefox) {
			version = userAgent.replaceAll("", "$2");
			minFirefoxVersion = userAgent.contains("") ? 4 : minFirefoxVersion;
		} else if (isEdge) {
			version = userAgent.replaceAll("", "$1");
		} else if (isChrome) {
			version = userAgent.replaceAll("", "$2");
		} else if (isSafari) {
			// Safari major and minor digits are concatenated: "Version/5.1" gives "51", which
			// meets the minimum of 51, while "5.0" gives "50" and fails.
			version = userAgent.replaceAll("^.*?Version/(\\d+)\\.(\\d+).*$", "$1$2");
		} else if (isMSIE ) {
			if (isIE11) {
				version = "11";
			}else{
				version = userAgent.replaceAll("^.*?MSIE\\s+(\\d+).*$", "$1");
			}
		}

		// A version below the browser's minimum sends HTTP status 888 and returns false; otherwise
		// true.
		if( ((isEdge && Integer.parseInt(version) < minEdgeVersion) || (isFirefox && Integer.parseInt(version) < minFirefoxVersion)
		    || (isChrome && Integer.parseInt(version) < minChromeVersion) || (isSafari && Integer.parseInt(version) < minSafariVersion )
		    || (isMSIE  && Integer.parseInt(version) < minIEVersion))) {
			response.sendError(888);
			return false;
		}
		
		return true;
	}

    public static void checkInvalidCommand(String command) throws Exception {
    	// Line separators become spaces first so keywords at line starts are matched by their "
    	// KEYWORD " form; line.separator is used as a regex.
    	command = command.replaceAll(System.getProperty("line.separator"), " ");
        
        for (int i = 0; i < checkCommand.size(); i++) {
            // The command is upper-cased so matching ignores case: "select 1;\ndelete from t"
            // becomes "SELECT 1; DELETE FROM T" and is refused.
            if (command.toUpperCase().contains(checkCommand.get(i))) {
                throw new WFRException(ExceptionMessage.ERROR_COMMAND_NOT_SUPPORT);
            }
        }
    }
    
    public static Boolean isTomcat7() {
    	// Uses the server info string from WFRConfig.
    	String server = WFRConfig.getServer();
    	if (server.indexOf("Tomcat") > -1) {
    		// The second '/'-separated part is the version, so "Apache Tomcat/7.x" is true and
    		// "Apache Tomcat/8.x" false.
    		String[] parts = server.split(Pattern.quote("/"), -1);
    		List<String> partList = new ArrayList(Arrays.asList(parts));
    		if (partList.size() >= 2) {
    			return partList.get(1).toString().startsWith("7");
    		}
    	}
    	return false;
    }
    
    public static Boolean isGUID(String id){
        // Null or empty is false; otherwise the whole string must match guidPattern.
        if(id != null && id.length() > 0){
            return guidPattern.matcher(id).matches();
        }
        return false;
    }
    
    public static String getSameSite() {
        // Only the two values accepted below, in any case, are used; anything else falls back to
        // the default returned at the end.
        String sameSite = WFRConfig.config().get("Cookie", "SameSite");

        if(sameSite != null && !sameSite.equals("")) {
            if(sameSite.equalsIgnoreCase("") || sameSite.equalsIgnoreCase("Strict")) {
                return sameSite;
            }
        }

        return "";
    }
    
    public static Boolean isDebugMode(){
        // [Sessao] DebugMode decides whether stack traces reach the client-side error scripts
        // built above.
        String debug = WFRConfig.config().get("Sessao", "DebugMode").trim().toLowerCase();
        return Functions.stringToBoolean(debug);
    }
    
    public static String encodeString(String url, String charset){
        if(url != null && url.length() > 0){
            // The charset defaults to UTF-8; on an encoding failure the input is returned
            // unencoded.
            if(charset == null || charset.length() == 0) charset = "UTF-8";
            try {
                return URLEncoder.encode(url, charset);
            } catch (Exception e) {
                return url;
            }
        }
        
        return url;
    }
    
    public static WFRForm getFormGroup(WFRSystem system, DBConnection conn) throws Exception {
        WFRForm wfrFormGroup;
        String guid;
        // The property holds a form GUID; blank or "0" falls back to the built-in form with the
        // GUID literal below.
        guid = system.getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS);
        if (guid != null && guid.length() > 0 && !guid.equals("0")) {
            wfrFormGroup = system.getForm(guid, conn);
        } else {
            // getFormUsers below follows the same rule with its own property and fallback GUID.
            wfrFormGroup = system.getFormByGuid("");
        }
        return wfrFormGroup;
    }
    
    public static WFRForm getFormUsers(WFRSystem system, DBConnection conn) throws Exception {
        WFRForm wfrFormUsers;
        String guid;
        guid = system.getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS);
        if (guid != null && guid.length() > 0 && !guid.equals("0")) {
            wfrFormUsers = system.getForm(guid, conn);
        } else {
            wfrFormUsers = system.getFormByGuid("");
        }
        return wfrFormUsers;
    }
    
    public static WFRForm getFormChangePassword(WFRSystem system, DBConnection conn) throws Exception {
        WFRForm wfrFormSenha;
        String guid;
        // Same lookup for the change-password form.
        guid = system.getProperty(ComponentProperty.FORMULARIO_DE_SENHA);
        if (guid != null && guid.length() > 0 && !guid.equals("0")) {
            wfrFormSenha = system.getForm(guid, conn);
        } else {
            // Unlike groups and users, there is no built-in fallback, so null is returned.
            wfrFormSenha = null;
        }
        return wfrFormSenha;
    }

    public static String convertCharset(String text, String sourceCodecName, String targetCodecName)
    {
        Charset sourceCodec = Charset.forName(sourceCodecName);
        Charset targetCodec = Charset.forName(targetCodecName);
        // The text is encoded with the platform default charset, decoded as the source charset,
        // and re-encoded in the target charset.
        ByteBuffer input = ByteBuffer.wrap(text.getBytes());
        CharBuffer decoded = sourceCodec.decode(input);
        ByteBuffer encoded = targetCodec.encode(decoded);
        byte[] bytes = encoded.array();
        
        // The encoder's backing array can be longer than its content, so only bytes up to limit()
        // are used, decoded again with the platform default charset.
        return new String(bytes, 0, encoded.limit());
    }
    
    public static Object getChatOnlineUsers(WFRSystem system) throws Exception { 	
        return system.getChatManager().getOnlineUsers();    	
    } 
    
    public static String formatBytes(long bytes) { 	
      // Math.abs(Long.MIN_VALUE) overflows, so that value is treated as Long.MAX_VALUE.
      long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes); 	
      if (absB < 1024) {
          return bytes + ""; 	 	
      }
      // Below 1024 the plain digits are returned (512 gives "512"); each later bound is the same
      // constant shifted 10 fewer bits, and each branch divides by the next power of 1024.
      if (absB <= 0xfffccccccccccccL >> 40) {
        return String.format("", bytes / 1024.0); 	 	
      }
    
      if (absB <= 0xfffccccccccccccL >> 30) {
        return String.format("", bytes / 1048576.0); 	 	
      }
    
      if (absB <= 0xfffccccccccccccL >> 20) {
        return String.format("", bytes / 1073741824.0); 	 	
      }
    
      if (absB <= 0xfffccccccccccccL >> 10) {
        return String.format("", bytes / 1099511627776.0); 	 	
      }

      if (absB <= 0xfffccccccccccccL) {
        // The last two branches shift the value right by 10 or 20 bits before dividing, so the
        // division stays within double's range.
        return String.format("", (bytes >> 10) / 1099511627776.0); 	 	
      }
        
      return String.format("", (bytes >> 20) / 1099511627776.0);
    }

    public static String encryptUserPassword(String password, String salt){
        // The password and salt are concatenated and hashed through MD5AsString, encoded with
        // Settings.CHARSET.
        return Functions.MD5AsString(password + salt);
    }

    public static Integer getUserCode(DBConnection conn, String userLogin) {
        Integer userCode;
        PreparedStatement preStmt = null;

        try {
            // Looks the login up with a bound parameter.
            preStmt = conn.getPreparedStatement("SELECT fr_usuario.usr_login, fr_usuario.usr_codigo FROM fr_usuario WHERE (fr_usuario.usr_login = ?)");
            preStmt.setString(1, userLogin);
            ResultSet rs = conn.execQueryStatement(preStmt);
            // No row, or any error, gives -1.
            userCode = rs.next() ? Integer.valueOf(rs.getInt("usr_codigo")) : -1;
            rs.close();
        }

        catch(Exception ex){
            ex.printStackTrace();
            userCode = -1;
        }
        finally {
            DBConnection.close(preStmt);
        }

        return userCode;
    }

    public static Boolean checkIfCredentialsExists(DBConnection conn, String userLogin, String password, String user_adm) {
        boolean userIsValid;
        PreparedStatement preStmt = null;

        try {
            // True only when a row matches the login, the stored password value and the admin flag
            // exactly as passed; errors give false.
            preStmt = conn.getPreparedStatement("SELECT fr_usuario.usr_login, fr_usuario.usr_senha, fr_usuario.usr_administrador FROM fr_usuario WHERE (fr_usuario.usr_login = ?) AND (fr_usuario.usr_senha = ?) AND (fr_usuario.usr_administrador = ?)");
            preStmt.setString(1, userLogin);
            preStmt.setString(2, password);
            preStmt.setString(3, user_adm);
            ResultSet rs = conn.execQueryStatement(preStmt);
            userIsValid = rs.next();
            rs.close();
        }

        catch(Exception ex){
            ex.printStackTrace();
            userIsValid = false;
        }
        finally {
            DBConnection.close(preStmt);
        }

        return userIsValid;
    }

    public static String getAutorizationProxy(String url) throws Exception {
        String username = System.getProperty("http.proxyUser");
        if (username != null && username.trim().length() > 0 && !(url.toLowerCase().startsWith("http://localhost") ||
            url.toLowerCase().startsWith("https://localhost") || url.toLowerCase().startsWith("http://127.0.0.1") || url.toLowerCase().startsWith("https://127.0.0.1"))) {
            String password = System.getProperty("http.proxyPassword");
            // Builds "user:password" and Base64-encodes it with the platform default charset for a
            // Basic Proxy-Authorization header.
            String keyPart = username.trim() + ":" + password;
            com.thoughtworks.xstream.core.util.Base64Encoder b64 = new com.thoughtworks.xstream.core.util.Base64Encoder();
            return b64.encode(keyPart.getBytes());
        } else {
            return null;
        }

    }

  public static Properties getProxySettings(Properties props) throws Exception 
  {
        // Copies the JVM's HTTP proxy host and port into the JavaMail SMTP proxy keys; a null
        // props or no proxy host leaves props unchanged.
        if (props != null && System.getProperty("http.proxyHost") != null) 
        {
            props.put("mail.smtp.proxy.host", System.getProperty("http.proxyHost"));
            props.put("mail.smtp.proxy.port", System.getProperty("http.proxyPort"));
            // User and password are copied only for a non-empty proxy user.
            if (System.getProperty("http.proxyUser") != null && !System.getProperty("http.proxyUser").equalsIgnoreCase(""))
            {
                props.put("mail.smtp.proxy.user", System.getProperty("http.proxyUser"));
                props.put("mail.smtp.proxy.password", System.getProperty("http.proxyPassword"));
            }
        }
        return props;
  }

  public static void setSettingsProxy(String url) throws Exception {
        //Realizar autenticação para proxy, caso seja necessário
        if (System.getProperty("http.proxyUser") != null && !(url.toLowerCase().startsWith("http://localhost") ||
            url.toLowerCase().startsWith("https://localhost") || url.toLowerCase().startsWith("http://127.0.0.1") || url.toLowerCase().startsWith("https://127.0.0.1"))) {
            // Installs a JVM-wide default Authenticator with the proxy credentials, which then
            // applies to every later connection in the process, unless the URL is local.
            Authenticator.setDefault(new SimpleAuthenticator(
            System.getProperty("http.proxyUser"),
            System.getProperty("http.proxyPassword")));
        }
    }

    public static void callRuleAfterConnection(WFRSystem system,DBConnection connection, DBConnection additionalConnection) throws Exception{
        // The rule name comes from the system's "Fluxo:AposConectar" advanced property.
        String rule = system.getAdvancedProperty("Fluxo:AposConectar");
        // Client-side JavaScript rules are refused and only logged; server rules are loaded and
        // run.
        if (!system.getJSManager().isJSRule(rule)){
            // Rule output goes to an in-memory CharArrayWriter that nothing reads.
            WFRRuleClient ruleClient = new WFRRuleClient(system, null, new PrintWriter(new CharArrayWriter()));
            WFRRule webrule = system.getRuleManager().getRuleClass(rule, ruleClient, connection, null, false);
            if (webrule != null){
                // The rule receives the additional connection when given, otherwise the main one;
                // a rule that cannot be loaded is skipped.
                webrule.execute(new Variant((additionalConnection != null ? additionalConnection : connection)));
            }
        }
        else{
            logger.error("SYSTEM", system.getCode(), "Regra cliente não deve ser informado no evento Fluxo:AposConectar, regra: " + rule);
        }
    }
    
    public static String legacyMessage(){
        String mgsl = "";
        mgsl += "<script type=\"text/javascript\">";
        // Emits a page-level const from [Legado] ApiDeMensagem, so the flag is fixed once the
        // script has run.
        mgsl += "const showMessageAsLegacy = " + stringToBoolean(WFRConfig.config().get("Legado", "ApiDeMensagem").trim().toLowerCase());
        return mgsl += "</script>";
    }

    public static Boolean validateFilterInForm(String filter){
        if(filter != null && filter.length() > 0){
          // find() accepts a match anywhere in the filter; null or empty is false.
          return filterPattern.matcher(filter).find();
                    
                }
                return false;
    }
    
    public static void generatedSessionCSRFToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // Tokens live in a per-session Guava cache under "WEBRUN_CSRFTOKEN"; it is created on
        // first use.
        Cache<String, Boolean> csrf = (Cache<String, Boolean>)session.getAttribute("WEBRUN_CSRFTOKEN");

        if(csrf == null) {
            // Capped at 5000 entries, beyond which Guava evicts older tokens, so a token can stop
            // validating if many newer ones are issued.
            csrf = CacheBuilder.newBuilder().maximumSize(5000).build();
            session.setAttribute("WEBRUN_CSRFTOKEN", csrf);
        }

        // 20 letters and digits drawn with SecureRandom; start and end of 0 select the full
        // alphanumeric range.
        String token = RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom());
        csrf.put(token, true);
        // The request attribute uses "WEBRUN-CSRFTOKEN" with a hyphen, while the session attribute
        // uses an underscore.
        request.setAttribute("WEBRUN-CSRFTOKEN", token);            
    }

    public static Boolean validateTokenCSRF(HttpServletRequest request) {
        // The token is read from the request parameter named with the hyphen.
        String token = request.getParameter("WEBRUN-CSRFTOKEN");
        Cache<String, Boolean> csrf = (Cache<String, Boolean>)request.getSession().getAttribute("WEBRUN_CSRFTOKEN");

        // Valid only when the session cache holds the token; validation does not remove it, so
        // invalidateTokenCSRF is needed for one-time use.
        if(token != null && csrf != null)
            if(csrf.getIfPresent(token) != null) return true;

        return false;
    }
    
    public static void invalidateTokenCSRF(HttpServletRequest request) {
        // Removes the submitted token from the session cache and clears the request attribute, so
        // the same token fails on its next validation.
        String token = request.getParameter("WEBRUN-CSRFTOKEN");
        Cache<String, Boolean> csrf = (Cache<String, Boolean>)request.getSession().getAttribute("WEBRUN_CSRFTOKEN");

        if(token != null && csrf != null)
            if(csrf.getIfPresent(token) != null) {
                csrf.invalidate(token);
                request.removeAttribute("WEBRUN-CSRFTOKEN");
                logger.debug("Token de Requisi\u00e7\u00e3o invalidado: "+token);
            }
    }
    
    public static void invalidateAllTokenCSRF(HttpSession session) {
        if(session != null) {
            // Empties the cache but leaves it in the session, so later tokens go into the same
            // cache.
            if(session.getAttribute("WEBRUN_CSRFTOKEN") != null) {
                ((Cache<String, Boolean>)session.getAttribute("WEBRUN_CSRFTOKEN")).invalidateAll();
                logger.debug("Invalidado os Tokens de Requisi\u00e7\u00e3o para a sess\u00e3o do usu\u00e1rio.");
            }
        }
    }
    
    public static Boolean isTokenByRequest(HTMLInterface pagina) {
        String validate = "";
        // The system's own advanced property is used when a page is given, otherwise the global
        // config.
        if(pagina != null)        
            validate = pagina.getSystem().getAdvancedProperty("Seguranca:TokenPorRequisicao");   
        else
            validate = WFRConfig.config().get("PropriedadesAvancadas", "Seguranca:TokenPorRequisicao");
        
        // Empty means not configured and defaults to true.
        if(!validate.equals("")){
            return Functions.stringToBoolean(validate);
        }
        return true;
    }
    
    public static boolean getNoStore() {
        String noStore = WFRConfig.config().get("Sessao", "noStore");
        // Only the exact value "1" enables no-store.
        if(noStore != null && noStore.length() > 0 && noStore.equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }
    
    public static Boolean isCSPEnabled(HTMLInterface html) {
        String csp = "";
        if(html != null)        
            csp = html.getSystem().getAdvancedProperty("Seguranca:HabilitarCSP");   
        else
            csp = WFRConfig.config().get("PropriedadesAvancadas", "Seguranca:HabilitarCSP");
        
        // Same lookup as isTokenByRequest; an empty value defaults to enabled.
        if(!csp.isEmpty()){
            return Functions.stringToBoolean(csp);
        }
        return true;
    }
    
    public static Boolean shouldRemoveUploadFileAccents(HTMLInterface html) {
        String removeAccent = "";
        if(html != null)        
            removeAccent = html.getSystem().getAdvancedProperty("Upload:RemoverAcentosDoArquivo");   
        else
            removeAccent = WFRConfig.config().get("PropriedadesAvancadas", "Upload:RemoverAcentosDoArquivo");
        
        // An empty value defaults to false, so accents are kept unless configured.
        if(!removeAccent.isEmpty()){
            return Functions.stringToBoolean(removeAccent);
        }
        return false;
    }
    
    public static Boolean validateFileType(File file){
        try {
            // Tika detects the MIME type from the content, with the file name as a hint.
            TikaConfig config = TikaConfig.getDefaultConfig();
            TikaInputStream inputStream = TikaInputStream.get(new FileInputStream(file));
            Metadata metadata = new Metadata();
            metadata.add("resourceName", file.getName());
            // The detected type's registered extensions are then compared with the file's own
            // extension.
            String type = config.getDetector().detect(inputStream, metadata).toString();
            inputStream.close();

            if (type != null && !type.isEmpty()) {
                MimeType mimeType = config.getMimeRepository().forName(type);
                List<String> extensions = mimeType.getExtensions();
                // Tika lists extensions with a leading dot, so dots are stripped on both sides
                // before comparing.
                String currentExtension = StringUtils.stripStart(FilenameUtils.getExtension(file.getName()), ".");

                for (String extension : extensions) {
                    extension = StringUtils.stripStart(extension, ".");

                    // A real PNG named "a.png" passes; a PDF renamed "a.png" is detected as PDF,
                    // "png" is not among its extensions, and the method returns false. Errors also
                    // give false.
                    if (extension.equalsIgnoreCase(currentExtension)) {
                        return true;
                    }

                }
            }

        } catch (Exception e) {
            logger.error(e);
        }

        return false;        
    }
     
    public static JSONObject getMessageConfig(WFRSystem system){
        JSONObject config = null;
        String timerMsg = "";
        
        // Debug mode always returns null, so messages use the client-side defaults.
        if(!Functions.isDebugMode()){
            if(system != null){
                timerMsg = system.getAdvancedProperty("Mensagem:DefinirTempoPosicao");   
            }

            // The system property wins; the global config is read only when it is empty.
            if(timerMsg.isEmpty())
                timerMsg = WFRConfig.config().get("PropriedadesAvancadas", "Mensagem:DefinirTempoPosicao");

            if(!timerMsg.isEmpty()){
                // Format "timer;position": "3000;top-right" gives
                // {"timer":3000,"position":"top-right"}.
                String[] msg = timerMsg.split(";");
                try{
                    // The object exists before parsing, so a bad timer leaves an empty object, and
                    // a missing position leaves only the timer; the error is logged.
                    config = new JSONObject();
                    config.put("timer", Integer.parseInt(msg[0]));
                    config.put("position", msg[1]);
                } catch (Exception ex) {
                    logger.error("SYSTEM", "", ex);
                }
            }
        }
        return config;
    }
    
    public static String showMessageConfig(WFRSystem system){
        JSONObject config = getMessageConfig(system);
        StringBuffer buffer = new StringBuffer();
        buffer.append("<script type=\"text/javascript\">");
        // null is written as "{}" so the page always defines messageConfig.
        buffer.append("const messageConfig = "+(config != null ? config : "{}")+";");
        buffer.append("</script>");
        return buffer.toString();
    }
    
}

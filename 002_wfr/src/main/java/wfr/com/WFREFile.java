/*
 * Loads a platform file (read from disk, or from Base64 content), passes its bytes through
 * Functions.fileDescrypt and parses the result as XML. It then copies the attributes of one nested
 * parameter element into code, instance, dbtype and a parameter map. Each load can be redirected
 * once to a copy in the deploy folder, and then loads every connection file kept in a subfolder
 * named after this file. Saving goes the other way: fields are written back into that same element
 * (pe), the whole document is serialized and transformed, and the result is written and loaded
 * again. As a result, doc and pe must come from a completed process call before any save, MD5 or
 * subconnection update.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.rules.RulesFunctions;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Class to handle the encryption of an WFR file. An encryption method only recognized by this platform. The file itself
 * is only an XML.
 */
public class WFREFile implements Cloneable, Serializable
{
    /** @serial */
    private static final long serialVersionUID = -5422926062074541104L;

    /** Parameters of the file */
    private Map<String, String> params;

    /**
     * Display name, derived from the file name through a replaceAll pattern; used as the key in a
     * parent's connections map and as a subfolder name in processConnections and extractSystem.
     */
    private String name;

    /**
     * Three-character prefix read from the document, plus a separator and the reduced instance
     * when an instance is set; getRealCode strips it back to the prefix.
     */
    private String code;

    /** Connections of the system */
    private Map<String, WFREFile> connections;

    /** Connection names */
    private List<String> connectionsName;

    /**
     * Base64 text kept alongside md5; what bytes it encodes depends on which method last set it.
     */
    private String wfre64;

    /**
     * Empty until the first process call; process(String) hashes the raw file bytes,
     * process(StringBuilder, boolean) hashes the Base64-decoded bytes.
     */
    private String md5 = "";

    /** Type of database */
    private String dbtype;

    /**
     * Always ends with a separator so that folder + file forms the full path.
     */
    private String folder;

    private String file;

    /** Document associated to the file */
    private Document doc;

    /** Reference to parameter element */
    private Element pe;

    /** Instance of the WFREFile. */
    private String instance = "";

    /** Set when the file was converted from an ADO connection (DBConnection.convert). */
    private boolean ado;

    /**
     * <p>
     * Class for handle the file.
     * </p>
     * 
     * @param _file
     *            File to be handled.
     * @throws Exception
     *             Error in the decryption.
     */
    public WFREFile( File _file ) throws Exception
    {
        // The collections must exist before process runs, because process ends in
        // processConnections, which clears and refills them.
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        name = _file.getName().replaceAll( a.a( "" ), "" );
        file = _file.getName();
        folder = _file.getParent() + File.separatorChar;

        // Reads, parses and may switch folder and file to a deployment copy (see checkDeployment).
        process( folder + file );
    }

    /**
     * <p>
     * New connection file of the system for a (sub)connection: a copy of the system's file whose type and
     * connection parameters come from the given properties (the reverse of DBConnection.createConnection).
     * </p>
     */
    public WFREFile( WFRSystem system, DBConnection.DBConnectionProperties properties ) throws Exception
    {
        // Loads the system's own file first so doc and pe exist, then replaces dbtype and every
        // parameter; nothing is written to disk until a save.
        this( system.getFile().getLocalFile() );
        dbtype = properties.drivername;
        params.clear();
        // Server, database, user and password are stored under key names looked up per driver in
        // the database configuration, so each driver can use its own field names.
        params.put( WFRConfig.database().get( dbtype, "ServerField" ), properties.fullHostname );
        params.put( WFRConfig.database().get( dbtype, "DatabaseField" ), properties.database );
        params.put( WFRConfig.database().get( dbtype, "UserField" ), properties.user );
        params.put( WFRConfig.database().get( dbtype, "PasswordField" ), properties.password );
        params.put( "Port", properties.port );
        params.put( "DataSource", properties.dataSource );
    }

    /** Saves this file as the new file _folder/_file. */
    public String saveNewWFREFile( String _folder, String _file ) throws Exception
    {
        // Appends the separator because saveAs stores the folder as given and save joins folder +
        // file directly.
        return saveAs( _folder + File.separatorChar, _file );
    }

    public void setADO( boolean _ado )
    {
        ado = _ado;
    }

    public String getInstance()
    {
        return instance;
    }

    public String getRealCode()
    {
        // Throws if code is shorter than three characters; this is the value written back into the
        // document, so the instance suffix never reaches the file.
        return code.substring( 0, 3 );
    }

    public List<String> getConnectionsName()
    {
        return connectionsName;
    }

    /**
     * <p>
     * Class to handle file from the content.
     * </p>
     * 
     * @param content
     *            Content to be handled.
     * @throws Exception
     *             Error in the decryption.
     */
    public WFREFile( StringBuilder content ) throws Exception
    {
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        // Reset so that the checkDeployment call inside this parse may follow a deployment
        // redirect once.
        deploymentChecked = false;
        name = "";
        file = "";
        folder = "";

        // Content is Base64 text, decoded before the transform.
        process( content, true );
    }

    public void setFile( File _file )
    {
        name = _file.getName().replaceAll( a.a( "" ), "" );
        file = _file.getName();
        // Only renames; the file is not read again until save or another process call.
        folder = _file.getParentFile().getPath() + File.separatorChar;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String _name )
    {
        name = _name;
    }

    public File getLocalFile()
    {
        return new File( folder + file );
    }

    public String getFolder()
    {
        return folder;
    }

    public void setFolder( String _folder )
    {
        folder = _folder;
    }

    /**
     * <p>
     * Class for handle the file.
     * </p>
     * 
     * @param _folder
     *            Folder of the file.
     * @param _file
     *            File to be handled.
     * @throws Exception
     *             Error in the decryption.
     */
    public WFREFile( String _folder, String _file ) throws Exception
    {
        connections = new HashMap<String, WFREFile>();
        connectionsName = new ArrayList<String>();
        name = _file.replaceAll( a.a( "" ), "" );
        file = _file;
        folder = _folder;

        process( folder + file );
    }

    public String getFile()
    {
        return file;
    }

    public void setFile( String _file )
    {
        // Changes name and file but keeps the current folder.
        name = _file.replaceAll( a.a( "" ), "" );
        file = _file;
    }

    public String getBase64WFRE()
    {
        return wfre64;
    }

    public String getCode()
    {
        return code;
    }

    public String getMD5()
    {
        return md5;
    }

    public String getDBType()
    {
        return dbtype;
    }

    public void setDBType( String _dbtype )
    {
        dbtype = _dbtype;
    }

    public String getJsName()
    {
        return Functions.stringToJs( name );
    }

    public void setCode( String _code )
    {
        code = _code;
    }

    public Map<String, String> getParameters()
    {
        return params;
    }

    public void setInstance( String _instance )
    {
        // Null is ignored and keeps the previous value; an empty string is accepted.
        if( _instance != null )
        {
            instance = _instance;
        }
    }

    /**
     * <p>
     * Get the value of a given parameter.
     * </p>
     * 
     * @param parametro
     *            Parameter to search.
     * @return Value of the parameter.
     */
    public String getParameter( String parametro )
    {
        // Returns an empty string, never null, for a missing key; checkDeployment relies on that
        // for its length check.
        String valor = "";

        if( params.containsKey( parametro ) )
            valor = params.get( parametro );

        return valor;
    }

    /**
     * <p>
     * Add a parameter.
     * </p>
     * 
     * @param parametro
     *            Parameter to be added.
     * @param valor
     *            Value of the parameter.
     */
    public void setParameter( String parametro, String valor )
    {
        // Changes only the map; the value reaches the document when saveInMemory or
        // updateAsSubconnection rebuilds the parameter attribute.
        params.put( parametro, valor );
    }

    /**
     * <p>
     * Removes a parameter.
     * </p>
     * 
     * @param parametro
     *            Parameter to be removed.
     */
    public void removeParameter( String parametro )
    {
        if( parametro == null )
            return;

        params.remove( parametro );
    }

    /**
     * <p>
     * Save a copy the WFREFile encrypted.
     * </p>
     * 
     * @param fileSave
     *            Filename with the absolute path.
     * @return Local of the saved file.
     * @throws Exception
     *             Error in the encryption.
     */
    public String saveOtherCopy( File fileSave ) throws Exception
    {
        // Unlike save, this leaves folder and file unchanged and does not reload, so md5 and
        // wfre64 keep describing the previous load.
        Functions.saveBytesToFile( saveInMemory(), fileSave.getAbsolutePath() );

        return fileSave.getAbsolutePath();
    }

    public String saveAs( File fileSave ) throws Exception
    {
        setFile( fileSave );

        return save();
    }

    public String saveAs( String path, String fileSave ) throws Exception
    {
        setFolder( path );
        setFile( fileSave );

        return save();
    }

    public String save() throws Exception
    {
        // Writes first, then reloads from disk so md5, wfre64, code and params reflect the stored
        // file; if the reload follows a deployment redirect, the returned path is the deployment
        // copy.
        Functions.saveBytesToFile( saveInMemory(), folder + file );

        process( folder + file );

        return folder + file;
    }

    public String caculateMemoryMD5() throws Exception
    {
        // Not read-only: saveInMemory rewrites the attributes of pe and resets deploymentChecked.
        return Functions.MD5AsString( saveInMemory() );
    }

    /**
     * Stops recursion: process calls checkDeployment, which may call process on the deployment
     * copy, whose own checkDeployment then returns at once, so each load follows at most one
     * redirect.
     */
    private boolean deploymentChecked = false;

    public boolean hasParameter( String param )
    {
        return params.containsKey( param );
    }

    public void remove() throws Exception
    {
        // The boolean result of delete is ignored, so a failed delete goes unreported.
        new File( getFolder(), getFile() ).delete();
    }

    private byte[] saveInMemory() throws Exception
    {
        // Cleared so that the next process call can follow a deployment redirect again.
        deploymentChecked = false;

        String strparam = "";

        Object[] keys = params.keySet().toArray();

        // Each key and its value are joined and followed by a separator; the parse in
        // process(Document) splits this string back into the map.
        for( int i = 0; i < keys.length; i++ )
        {
            strparam += keys[i] + "" + params.get( keys[i] ) + a.a( "" );
        }

        // pe belongs to doc, so these attribute changes are what documentToString serializes
        // below.
        pe.setAttribute( a.a( "" ), strparam );

        // getRealCode is used so the instance suffix added in process is not saved as part of the
        // code.
        pe.setAttribute( a.a( "" ), getRealCode() );
        pe.setAttribute( a.a( "" ), dbtype );
        pe.setAttribute( a.a( "" ), instance );

        // Serialized with Settings.CHARSET and passed through the same transform used when
        // loading.
        return Functions.fileDescrypt( documentToString().getBytes( Settings.CHARSET ) );
    }

    /**
     * Rebuilds both collections from scratch; if the subfolder is missing, listFiles returns null
     * and both stay empty.
     */
    public synchronized void processConnections() throws Exception
    {
        connections.clear();
        connectionsName.clear();

        File[] files =
            new File( folder + getName() + File.separatorChar + a.a( "" ) + File.separatorChar ).listFiles();

        if( files != null )
            for( File file : files )
            {
                if( file != null && file.isFile() && Functions.extensionIS( file, a.a( "" ) ) )
                {
                    // Each connection is a full WFREFile, so it runs its own deployment check and
                    // loads its own connections in turn.
                    WFREFile con = new WFREFile( file );

                    connections.put( con.getName(), con );

                    connectionsName.add( con.getName() );

                    // Sorting after each insert keeps connectionsName in order at every step.
                    Collections.sort( connectionsName );
                }
            }
    }

    private void checkDeployment() throws Exception
    {
        if( !deploymentChecked )
        {
            deploymentChecked = true;

            File dfile;

            // Only a non-empty parameter triggers the lookup; otherwise the current file stays in
            // use.
            if( getParameter( a.a( "" ) ).length() > 0 )
            {
                // If the deployment copy does not exist, folder and file keep their current
                // values.
                if( ( dfile = new File( WFRConfig.deployDir() + a.a( "" ) + getParameter( a.a( "" ) ) ) ).exists() )
                {
                    // Folder and file are switched before reloading so that later saves and
                    // processConnections use the deployment location.
                    file = dfile.getName();
                    folder = dfile.getParent() + File.separatorChar;

                    process( dfile.getAbsolutePath() );
                }
            }
        }
    }

    /**
     * Does nothing when name is empty. Otherwise it first unpacks the system's jar into
     * WFRConfig.dir(), then copies two folders from the systems directory through
     * Functions.copyIfNotExistsFolderTo.
     */
    public void extractSystem() throws Exception
    {
        if( name != null && name.length() > 0 )
        {
            File jarfile;

            if( ( jarfile =
                new File( WFRConfig.systemsDir() + File.separatorChar + name + a.a( "" ) ) ).exists() )
            {
                extractJar( jarfile, new File( WFRConfig.dir() ) );
            }

            File dir;

            if( ( dir = new File( WFRConfig.systemsDir() + File.separatorChar + name ) ).exists() )
            {
                Functions.copyIfNotExistsFolderTo( dir, new File( WFRConfig.dir() ), false );
            }

            if( ( dir = new File( WFRConfig.systemsDir() + File.separatorChar + a.a( "" ) ) ).exists() )
            {
                Functions.copyIfNotExistsFolderTo( dir, new File( WFRConfig.dir() ), false );
            }
        }
    }

    /**
     * Copies each entry to output/entryName, skipping entries whose names start with the given
     * prefix.
     */
    private void extractJar( File jarfile, File output ) throws Exception
    {
        JarFile jar = new JarFile( jarfile );

        Enumeration<?> enu = jar.entries();

        while( enu.hasMoreElements() )
        {
            JarEntry file = ( JarEntry )enu.nextElement();

            if( file.getName().startsWith( a.a( "" ) ) )
            {
                continue;
            }

            String jarEntry = file.getName();

            File f = new File( output.getAbsoluteFile() + String.valueOf( File.separatorChar ) + jarEntry );

            // Parent directories are created first so that the FileOutputStream below can open the
            // file.
            f.getParentFile().mkdirs();

            if( file.isDirectory() )
            {
                f.mkdirs();
                continue;
            }

            InputStream is = null;
            OutputStream os = null;

            try
            {
                is = new BufferedInputStream( jar.getInputStream( file ) );
                os = new BufferedOutputStream( new FileOutputStream( f ) );

                // Copies in chunks of 2048 bytes until read reports no more data.
                byte[] buffer = new byte[2048];

                for( int b; ( b = is.read( buffer ) ) > 0; )
                {
                    os.write( buffer, 0, b );
                }

                os.flush();
            }
            finally
            {
                // Both streams are closed even when the copy throws.
                if( is != null )
                {
                    is.close();
                }
                if( os != null )
                {
                    os.close();
                }
            }
        }
    }

    /**
     * Rebuilds the document the same way saveInMemory does, but keeps the bytes in memory instead
     * of writing a file. It then refreshes this object from them and passes it to the system found
     * by code for its subconnection update.
     */
    public void updateAsSubconnection( Integer idTarefaPrincipal, String systemCode, Boolean canRedeployOtherConnections )
            throws Exception
    {
        deploymentChecked = false;

        String strparam = "";

        Object[] keys = params.keySet().toArray();

        for( int i = 0; i < keys.length; i++ )
        {
            strparam += keys[i] + "" + params.get( keys[i] ) + a.a( "" );
        }

        pe.setAttribute( a.a( "" ), strparam );

        pe.setAttribute( a.a( "" ), getRealCode() );
        pe.setAttribute( a.a( "" ), dbtype );
        pe.setAttribute( a.a( "" ), instance );

        byte[] bytes = Functions.fileDescrypt( documentToString().getBytes( Settings.CHARSET ) );
        md5 = Functions.MD5AsString( bytes );
        // wfre64 holds the bytes in their stored form, which the next call decodes and transforms
        // again before parsing.
        wfre64 = Base64Encoder.encode( bytes );

        // Reparsing refreshes code, params and pe, and may follow a deployment redirect before the
        // system update sees this object.
        process( new StringBuilder( wfre64 ), true );

        WFRLoader.getSystem( systemCode ).updateSubconection( idTarefaPrincipal, systemCode, this,
            canRedeployOtherConnections );
    }

    /**
     * Same steps as the variant above, but the caller supplies the system and its code is read
     * from it.
     */
    public void updateAsSubconnection( Integer idTarefaPrincipal, WFRSystem system, Boolean canRedeployOtherConnections )
            throws Exception
    {
        deploymentChecked = false;

        String strparam = "";

        Object[] keys = params.keySet().toArray();

        for( int i = 0; i < keys.length; i++ )
        {
            strparam += keys[i] + "" + params.get( keys[i] ) + a.a( "" );
        }

        pe.setAttribute( a.a( "" ), strparam );

        pe.setAttribute( a.a( "" ), getRealCode() );
        pe.setAttribute( a.a( "" ), dbtype );
        pe.setAttribute( a.a( "" ), instance );

        byte[] bytes = Functions.fileDescrypt( documentToString().getBytes( Settings.CHARSET ) );
        md5 = Functions.MD5AsString( bytes );
        wfre64 = Base64Encoder.encode( bytes );

        process( new StringBuilder( wfre64 ), true );

        system.updateSubconection( idTarefaPrincipal, system.getCode(), this, canRedeployOtherConnections );
    }

    public Object[] getKeys()
    {
        return params.keySet().toArray();
    }

    public Map<String, WFREFile> getConnections()
    {
        return connections;
    }

    /**
     * super.clone copies fields as they are, so doc and pe stay shared and a save on the clone
     * writes into the same element as the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        WFREFile clone = ( WFREFile )super.clone();

        Iterator<String> i;

        // The clone's map ignores case, so keys that differ only in case collapse into one entry,
        // the last one copied winning.
        clone.params = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
        for( i = params.keySet().iterator(); i.hasNext(); )
        {
            String key = i.next();
            clone.params.put( key, params.get( key ) );
        }

        clone.connections = new HashMap<String, WFREFile>();
        for( i = connections.keySet().iterator(); i.hasNext(); )
        {
            String key = i.next();
            // Only the map is new; the connection objects themselves are shared with the original.
            clone.connections.put( key, connections.get( key ) );
        }

        clone.connectionsName = new ArrayList<String>();
        for( i = connectionsName.iterator(); i.hasNext(); )
        {
            String key = i.next();
            clone.connectionsName.add( key );
        }

        return clone;
    }

    /**
     * <p>
     * Decrypts the file and extracts the values of the object.
     * </p>
     * 
     * @param filename
     *            File to be decrypted.
     * @throws Exception
     *             Error in the decryption.
     */
    private void process( String filename ) throws Exception
    {
        byte[] decodedBytes = null;

        byte[] bytes = Functions.getBytesFromFile( filename );
        // md5 is taken over the file bytes exactly as they are on disk.
        md5 = Functions.MD5AsString( bytes );

        decodedBytes = Functions.fileDescrypt( bytes );

        // Here wfre64 encodes the bytes after the transform, that is, the bytes that are parsed.
        wfre64 = Base64Encoder.encode( decodedBytes );

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are not loaded while parsing.
        dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse( new ByteArrayInputStream( decodedBytes ) );

        process( doc );
    }

    /**
     * The document must contain the nested element reached below, and its code attribute must have
     * at least three characters, or the calls that follow throw.
     */
    private void process( Document doc ) throws Exception
    {
        this.doc = doc;

        Element e = doc.getDocumentElement();
        e =
            ( Element )( ( ( Element )e.getElementsByTagName( a.a( "" ) ).item( 0 ) )
                .getElementsByTagName( a.a( "" ) ).item( 0 ) );

        pe = e;

        // The instance is replaced only by a non-blank attribute, so a value from setInstance or
        // an earlier load survives a reload that has none.
        if( e.getAttribute( a.a( "" ) ) != null
            && e.getAttribute( a.a( "" ) ).trim().length() > 0 )
        {
            instance = e.getAttribute( a.a( "" ) ).trim();
        }

        code = e.getAttribute( a.a( "" ) ).substring( 0, 3 );

        if( instance.length() > 0 )
        {
            // Example: prefix "ABC" with a non-empty instance becomes "ABC" + separator + the
            // reduced instance; getRealCode returns "ABC" again.
            code += a.a( "" ) + RulesFunctions.reduceVariable( instance, true );
        }

        dbtype = e.getAttribute( a.a( "" ) );

        String stringParameters = e.getAttribute( a.a( "" ) );

        // For every dbtype but one, separators are replaced with newlines before the split; for
        // that one, the string is split as stored.
        if( !dbtype.equals( a.a( "" ) ) )
        {
            stringParameters = stringParameters.replaceAll( a.a( "" ), "\n" );
        }

        params = Functions.stringToMap( stringParameters, "\n", "" );

        // Deployment runs first; if it redirects, the nested process has already loaded the
        // deployment copy, and processConnections below runs again with the updated folder.
        checkDeployment();

        processConnections();
    }

    /**
     * <p>
     * Decrypts the content and extracts the values of the object.
     * </p>
     * 
     * @param content
     *            Content to be handled.
     * @param encoded
     *            Content is coded or not.
     * @throws Exception
     *             Error in the decryption.
     */
    private void process( StringBuilder content, boolean encoded ) throws Exception
    {
        byte[] decodedBytes = null;

        byte[] bytes;

        if( encoded )
        {
            // Base64 content is decoded first; md5 covers the decoded bytes, not the text.
            bytes = Base64Decoder.decodeToBytes( content.toString() );
            md5 = Functions.MD5AsString( bytes );

            decodedBytes = Functions.fileDescrypt( bytes );
        }
        else
        {
            // Unlike the save path, this uses the platform default charset.
            bytes = content.toString().getBytes();
            md5 = Functions.MD5AsString( bytes );

            decodedBytes = Functions.fileDescrypt( bytes );
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse( new ByteArrayInputStream( decodedBytes ) );

        process( doc );
    }

    private String documentToString() throws Exception
    {
        // Serializes the whole document, using output settings taken from the document itself.
        OutputFormat format = new OutputFormat( doc );
        StringWriter sw = new StringWriter();
        XMLSerializer serializer = new XMLSerializer( sw, format );
        serializer.serialize( doc );

        return sw.toString();
    }

    /**
     * Sorting is by a bean property read through reflection: the getter name is a prefix plus the
     * property with its first letter in upper case. Null objects, and then null values, sort
     * before non-null ones.
     */
    public static Comparator<WFREFile> getComparator( final String property )
    {
        return new Comparator<WFREFile>()
        {
            @Override
            public int compare( WFREFile o1, WFREFile o2 )
            {
                if( o1 == null && o2 == null )
                {
                    return 0;
                }
                else
                    if( o1 == null )
                    {
                        return -1;
                    }
                    else
                        if( o2 == null )
                        {
                            return 1;
                        }

                Object v1 = null, v2 = null;

                Method getProperty = null;

                try
                {
                    // The lookup is repeated on every comparison; a missing getter fails as a
                    // RuntimeException that wraps the reflection error.
                    getProperty = WFREFile.class.getMethod( a.a( "" )  + Functions.firstToUpper( property ).trim(), ( Class<?>[] )null );

                    v1 = getProperty.invoke( o1, ( Object[] )null );
                    v2 = getProperty.invoke( o2, ( Object[] )null );
                }
                catch( Exception e )
                {
                    throw new RuntimeException( e );
                }

                if( v1 == null && v2 == null )
                {
                    return 0;
                }
                else
                    if( v1 == null )
                    {
                        return -1;
                    }
                    else
                        if( v2 == null )
                        {
                            return 1;
                        }

                // The branch depends on the getter's declared return type; for example, "beta"
                // against "Alpha" gives a positive result, so "Alpha" sorts first regardless of
                // case.
                if( String.class.isAssignableFrom( getProperty.getReturnType() ) )
                {
                    return v1.toString().compareToIgnoreCase( v2.toString() );
                }
                else
                    if( Comparable.class.isInstance( v1 ) )
                    {
                        return Comparable.class.cast( v1 ).compareTo( v2 );
                    }
                    else
                    {
                        // Values that are neither String nor Comparable compare as equal, so their
                        // relative order is left to the sort.
                        return 0;
                    }
            }
        };
    }
}

/*
 * Holds the database and data-pack settings, loaded once by the constructor from a properties file
 * in the CATALINA_HOME directory. If that file is missing, the current default field values are
 * written to it first, and then read back. Values read from the file replace the defaults. Setters
 * change only the in-memory copy; nothing here writes them back to disk.
 */
package dortetor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AppOptions{

	private static final String OPTIONS_FILE_NAME="webapt.ini";
	
	/**
	 * The parts are joined with a backslash, so CATALINA_HOME=C:\tomcat gives
	 * C:\tomcat\webapt.ini.
	 */
	private static final String FULL_OPTIONS_FILE_NAME=System.getenv("CATALINA_HOME")+"\\"+OPTIONS_FILE_NAME;
	
	private String DBHost="localhost";
	private String DBName="dortetor1";
	private String DBUser="root";
	private String DBPassword="<DB_PASSWORD>";
	private String SQLDataPackFolder="";
	private String FireBirdUser="";
	private String FireBirdPassword="";
	
	public String getDBHost() {
		return DBHost;
	}
	public void setDBHost(String host) {
		DBHost = host;
	}
	public String getDBName() {
		return DBName;
	}
	public void setDBName(String name) {
		DBName = name;
	}
	public String getDBUser() {
		return DBUser;
	}
	public void setDBUser(String user) {
		DBUser = user;
	}
	public String getDBPassword() {
		return DBPassword;
	}
	public void setDBPassword(String password) {
		DBPassword = password;
	}
	public String getSQLDataPackFolder() {
		return SQLDataPackFolder;
	}
	public void setSQLDataPackFolder(String dataPackFolder) {
		SQLDataPackFolder = dataPackFolder;
	}
	public String getFireBirdUser() {
		return FireBirdUser;
	}
	public String getFireBirdPassword() {
		return FireBirdPassword;
	}
	
	private boolean fileExists(String aFileName){
		return new File(aFileName).exists();
	}
	
	/**
	 * Each field is stored under a key equal to its field name, which are the keys load() reads
	 * back; an existing file would be overwritten.
	 */
	private void initOptionsFile() throws IOException{
		Properties props = new Properties();
		File file = new File(FULL_OPTIONS_FILE_NAME);		
		FileOutputStream aOutStream=new FileOutputStream(file);
		props.setProperty("DBHost", this.DBHost);
		props.setProperty("DBName", this.DBName);
		props.setProperty("DBUser", this.DBUser);
		props.setProperty("DBPassword", this.DBPassword);
		props.setProperty("SQLDataPackFolder", this.SQLDataPackFolder);
		props.setProperty("FireBirdUser", this.FireBirdUser);
		props.setProperty("FireBirdPassword", this.FireBirdPassword);
		props.store(aOutStream, "");
		aOutStream.close();
	}

	/**
	 * A key absent from the file makes getProperty return null, so that field becomes null instead
	 * of keeping its default. Read failures are printed and leave the defaults untouched; an
	 * IOException while seeding the file propagates to the constructor.
	 */
	private void load() throws IOException{
		if( ! fileExists(FULL_OPTIONS_FILE_NAME) ){
			initOptionsFile();
		}		
        try {
        	Properties props = new Properties();        	
			FileInputStream aInStream=new FileInputStream(FULL_OPTIONS_FILE_NAME);
			try {
				props.load(aInStream);
			} finally {
				aInStream.close();
			}
			this.DBHost=props.getProperty("DBHost");
			this.DBName=props.getProperty("DBName");
			this.DBUser=props.getProperty("DBUser");
			this.DBPassword=props.getProperty("DBPassword");
			this.SQLDataPackFolder=props.getProperty("SQLDataPackFolder");
			this.FireBirdUser=props.getProperty("FireBirdUser");
			this.FireBirdPassword=props.getProperty("FireBirdPassword");
		} catch (Exception e) {
			System.out.println(e);
		}		
	}
	
	/**
	 * I/O failures are printed, not thrown, so construction always yields an object holding
	 * defaults or loaded values.
	 */
	public AppOptions(){
		try {
			this.load();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}	
	
}

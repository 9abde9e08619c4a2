/*
 * Holds one pharmacy's record: id, name, an archive counter, a password, last-update time, a
 * modified flag, and settings for ordering, a virtual host and a database path. The setters store
 * values directly and never set Modified; the flag changes only through setModified or reset().
 * reset() restores every field to its declared default, including the preset non-empty settings,
 * and stamps LastUpdateDate with the current time.
 */
package dortetor.businessobjects;

import java.util.Date;

public class Pharmacy {
	
	private int ID = -1;
	private String Name = "";
	/**
	 * Starts at 0 and is changed only through its setter.
	 */
	private int LastArtchiveNum = 0;
	private String InetPass = "";
	private Date LastUpdateDate = new Date();
	/**
	 * Unlike Producer, no setter here raises this flag on its own.
	 */
	private boolean Modified = false;
    /**
     * These four settings start non-empty, and reset() writes the same literals back, so a change
     * to one default must be made in both places.
     */
    private String LibraOrderInetAddress = "127.0.0.1";
    private String LibraOrderInetCustCode = "0";
    private String LibraOrderInetPass = "123";
    private String VirtualHost = "0.0.0.0";
    private String Axp2DataBasePath = "";

    
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public int getLastArtchiveNum() {
		return LastArtchiveNum;
	}
	public void setLastArtchiveNum(int lastArtchiveNum) {
		LastArtchiveNum = lastArtchiveNum;
	}
	public String getInetPass() {
		return InetPass;
	}
	public void setInetPass(String inetPass) {
		InetPass = inetPass;
	}
	/**
	 * Returns the stored Date object itself, not a copy, so changes made to it by a caller change
	 * this record.
	 */
	public Date getLastUpdateDate() {
		return LastUpdateDate;
	}
	public void setLastUpdateDate(Date lastUpdateDate) {
		LastUpdateDate = lastUpdateDate;
	}
	public boolean isModified() {
		return Modified;
	}
	public void setModified(boolean modified) {
		Modified = modified;
	}
	public String getLibraOrderInetAddress() {
		return LibraOrderInetAddress;
	}
	public void setLibraOrderInetAddress(String libraOrderInetAddress) {
		LibraOrderInetAddress = libraOrderInetAddress;
	}
	public String getLibraOrderInetCustCode() {
		return LibraOrderInetCustCode;
	}
	public void setLibraOrderInetCustCode(String libraOrderInetCustCode) {
		LibraOrderInetCustCode = libraOrderInetCustCode;
	}
	public String getLibraOrderInetPass() {
		return LibraOrderInetPass;
	}
	public void setLibraOrderInetPass(String libraOrderInetPass) {
		LibraOrderInetPass = libraOrderInetPass;
	}
	public String getVirtualHost() {
		return VirtualHost;
	}
	public void setVirtualHost(String virtualHost) {
		VirtualHost = virtualHost;
	}
	public String getAxp2DataBasePath() {
		return Axp2DataBasePath;
	}
	public void setAxp2DataBasePath(String axp2DataBasePath) {
		Axp2DataBasePath = axp2DataBasePath;
	}
    /**
     * Assigns fields directly; LastUpdateDate gets the current time, not the one from creation.
     */
    public void reset() {
		ID = -1;
		Name = "";
		LastArtchiveNum = 0;
		InetPass = "";
		LastUpdateDate = new Date();
		Modified = false;
        LibraOrderInetAddress = "127.0.0.1";
        LibraOrderInetCustCode = "0";
        LibraOrderInetPass = "123";
        VirtualHost = "0.0.0.0";
        Axp2DataBasePath = "";
	}
}

package wfr.web.generated;

/**
 * WFRAdminWebService java interface
 */
public interface WFRAdminWebService extends java.rmi.Remote {

  /**
   * Get JWFR version and revision number
   */
  public java.lang.String getVersion(java.lang.String user, java.lang.String password) throws java.rmi.RemoteException;

  /**
   * Get systems running in the JWFR Application
   *
   */
  public java.lang.String getSystems(java.lang.String user, java.lang.String password) throws java.rmi.RemoteException;

  /**
   * Restart a single system.
   *
   */
  public java.lang.String restartSystem(java.lang.String user, java.lang.String password, java.lang.String system) throws java.rmi.RemoteException;

  /**
   * Restart all running systems.
   *
   */
  public java.lang.String restartAllSystems(java.lang.String user, java.lang.String password) throws java.rmi.RemoteException;

  /**
   * Reload the data dictionary of a system.
   *
   */
  public java.lang.String reloadDataDictionary(java.lang.String user, java.lang.String password, java.lang.String system) throws java.rmi.RemoteException;

  /**
   * Add a new WFRE to a system.
   *
   */
  public java.lang.String addWFRE(java.lang.String user, java.lang.String password, java.lang.String system, java.lang.String content) throws java.rmi.RemoteException;

  /**
   * Generate the JAR file of a system.
   *
   */
  public java.lang.String compileJAR(java.lang.String user, java.lang.String password, java.lang.String system, boolean webResources, boolean override, boolean compress) throws java.rmi.RemoteException;

  /**
   * Create a WAR file.
   *
   */
  public java.lang.String compileWAR(java.lang.String user, java.lang.String password, java.lang.String system, boolean webResources, boolean override, boolean compress, boolean web, java.lang.String[] options) throws java.rmi.RemoteException;
}

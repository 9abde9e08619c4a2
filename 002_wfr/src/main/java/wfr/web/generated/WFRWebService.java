package wfr.web.generated;

/**
 * WFRWebService java interface
 */
public interface WFRWebService extends java.rmi.Remote {

  /**
   * Call a rule without params
   *
   */
  public java.lang.String callRuleWithoutParams(java.lang.String user, java.lang.String password, java.lang.String system, java.lang.String rule) throws java.rmi.RemoteException;

  /**
   * Call a WFRule
   *
   */
  public java.lang.String callRule(java.lang.String user, java.lang.String password, java.lang.String system, java.lang.String rule, java.lang.String[] params) throws java.rmi.RemoteException;

  /**
   * Test method
   */
  public java.lang.String test() throws java.rmi.RemoteException;
}

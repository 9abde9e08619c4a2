/*
 * Maps each admin operation of the wfr service to one SoapBindingStub.invoke call: the operation
 * name, then user and password, then the system code and any content or flags, in the order the
 * method takes them; the reply is the String the service returns.
 */
package wfr.web.generated;

/**
 * Axis client stub of WFRAdminWebService (rpc/encoded, namespace http://web.wfr): each method is one
 * call of the operation of the same name with the arguments in order.
 */
public class WFRAdminWebServiceSoapBindingStub extends SoapBindingStub implements wfr.web.generated.WFRAdminWebService {

  /**
   * A null service is accepted here, because the base constructor then creates a new Axis Service.
   */
  public WFRAdminWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
    super(endpointURL, service);
  }

  public java.lang.String getVersion(java.lang.String user, java.lang.String password) throws java.rmi.RemoteException {
    return invoke("getVersion", user, password);
  }

  public java.lang.String getSystems(java.lang.String user, java.lang.String password) throws java.rmi.RemoteException {
    return invoke("getSystems", user, password);
  }

  public java.lang.String restartSystem(java.lang.String user, java.lang.String password, java.lang.String system) throws java.rmi.RemoteException {
    return invoke("restartSystem", user, password, system);
  }

  public java.lang.String restartAllSystems(java.lang.String user, java.lang.String password) throws java.rmi.RemoteException {
    return invoke("restartAllSystems", user, password);
  }

  public java.lang.String reloadDataDictionary(java.lang.String user, java.lang.String password, java.lang.String system) throws java.rmi.RemoteException {
    return invoke("reloadDataDictionary", user, password, system);
  }

  public java.lang.String addWFRE(java.lang.String user, java.lang.String password, java.lang.String system, java.lang.String content) throws java.rmi.RemoteException {
    return invoke("addWFRE", user, password, system, content);
  }

  public java.lang.String compileJAR(java.lang.String user, java.lang.String password, java.lang.String system, boolean webResources, boolean override, boolean compress) throws java.rmi.RemoteException {
    // The three booleans are boxed into the argument array and sent as separate parameters, in the
    // order webResources, override, compress.
    return invoke("compileJAR", user, password, system, webResources, override, compress);
  }

  public java.lang.String compileWAR(java.lang.String user, java.lang.String password, java.lang.String system, boolean webResources, boolean override, boolean compress, boolean web, java.lang.String[] options) throws java.rmi.RemoteException {
    // options travels as a single String[] argument after the four booleans, not spread into
    // separate parameters, because other arguments come before it in the varargs call.
    return invoke("compileWAR", user, password, system, webResources, override, compress, web, options);
  }
}

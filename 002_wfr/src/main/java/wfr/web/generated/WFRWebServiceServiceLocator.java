/*
 * Builds Apache Axis SOAP stubs for the single WFRWebService port from an endpoint address and a
 * port name. Both are held in mutable fields that start with fixed defaults. Every lookup creates
 * a new WFRWebServiceSoapBindingStub against the current address and labels it with the current
 * WSDD service name, so later setter calls do not touch existing stubs. setEndpointAddress
 * recognises only that one port name, given directly or as a QName local part.
 */
package wfr.web.generated;

public class WFRWebServiceServiceLocator extends org.apache.axis.client.Service implements wfr.web.generated.WFRWebServiceService {

  public WFRWebServiceServiceLocator() {
  }


  public WFRWebServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
    super(config);
  }

  public WFRWebServiceServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
    super(wsdlLoc, sName);
  }

  // Use to get a proxy class for WFRWebService
  private java.lang.String WFRWebService_address = "http://localhost:8080/webrun/services/WFRWebService";

  public java.lang.String getWFRWebServiceAddress() {
    return WFRWebService_address;
  }

  // The WSDD service name defaults to the port name.
  private java.lang.String WFRWebServiceWSDDServiceName = "WFRWebService";

  public java.lang.String getWFRWebServiceWSDDServiceName() {
    return WFRWebServiceWSDDServiceName;
  }

  /**
   * The name set here is applied as the port name to stubs created afterwards only.
   */
  public void setWFRWebServiceWSDDServiceName(java.lang.String name) {
    WFRWebServiceWSDDServiceName = name;
  }

  public wfr.web.generated.WFRWebService getWFRWebService() throws javax.xml.rpc.ServiceException {
    java.net.URL endpoint;
    try {
      // A malformed stored address becomes a ServiceException here, before any stub exists.
      endpoint = new java.net.URL(WFRWebService_address);
    } catch (java.net.MalformedURLException e) {
      throw new javax.xml.rpc.ServiceException(e);
    }
    return getWFRWebService(endpoint);
  }

  /**
   * An AxisFault from the stub constructor yields null here instead of an exception, unlike
   * getPort, so callers check the result.
   */
  public wfr.web.generated.WFRWebService getWFRWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
    try {
      wfr.web.generated.WFRWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRWebServiceSoapBindingStub(portAddress, this);
      _stub.setPortName(getWFRWebServiceWSDDServiceName());
      return _stub;
    } catch (org.apache.axis.AxisFault e) {
      return null;
    }
  }

  public void setWFRWebServiceEndpointAddress(java.lang.String address) {
    WFRWebService_address = address;
  }


  /**
   * For the given interface, get the stub implementation.
   * If this service has no port for the given interface,
   * then ServiceException is thrown.
   */
  @SuppressWarnings("unchecked")
  public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
    try {
      // This matches when the requested interface is WFRWebService or one of its subtypes. A wider
      // type such as java.rmi.Remote reaches the exception below, and a null argument fails inside
      // the try and is rethrown as a ServiceException.
      if (wfr.web.generated.WFRWebService.class.isAssignableFrom(serviceEndpointInterface)) {
        wfr.web.generated.WFRWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRWebServiceSoapBindingStub(new java.net.URL(WFRWebService_address), this);
        _stub.setPortName(getWFRWebServiceWSDDServiceName());
        return _stub;
      }
    } catch (java.lang.Throwable t) {
      throw new javax.xml.rpc.ServiceException(t);
    }
    throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
  }

  /**
   * For the given port name and interface, get the stub implementation.
   * If this service has no port for the given interface,
   * then ServiceException is thrown.
   */
  @SuppressWarnings("unchecked")
  public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
    // A null port name means lookup by interface. The name WFRWebService uses the configured
    // address, and any other name receives an interface-based stub relabelled with the full QName.
    if (portName == null) {
      return getPort(serviceEndpointInterface);
    }
    java.lang.String inputPortName = portName.getLocalPart();
    if ("WFRWebService".equals(inputPortName)) {
      return getWFRWebService();
    } else {
      java.rmi.Remote _stub = getPort(serviceEndpointInterface);
      ((org.apache.axis.client.Stub) _stub).setPortName(portName);
      return _stub;
    }
  }

  public javax.xml.namespace.QName getServiceName() {
    return new javax.xml.namespace.QName("http://web.wfr", "WFRWebServiceService");
  }

  /**
   * Created on the first getPorts call and reused afterwards; it contains the single WFRWebService
   * port QName.
   */
  private java.util.HashSet ports = null;

  @SuppressWarnings("unchecked")
  public java.util.Iterator getPorts() {
    if (ports == null) {
      ports = new java.util.HashSet();
      ports.add(new javax.xml.namespace.QName("http://web.wfr", "WFRWebService"));
    }
    return ports.iterator();
  }

  /**
   * Set the endpoint address for the specified port name.
   */
  public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
    
// Only the exact name WFRWebService changes the address; any other value, null included, throws a
// ServiceException.
if ("WFRWebService".equals(portName)) {
      setWFRWebServiceEndpointAddress(address);
    }
    else 
{ // Unknown Port Name
      throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
    }
  }

  /**
   * Set the endpoint address for the specified port name.
   */
  public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
    // Only the local part is passed on, so the namespace plays no role; a null QName raises a
    // NullPointerException.
    setEndpointAddress(portName.getLocalPart(), address);
  }

}

/*
 * Builds Apache Axis SOAP stubs for the single WFRAdminWebService port from an endpoint address
 * and a port name. Both are held in mutable fields that start with fixed defaults. Each lookup
 * creates a new WFRAdminWebServiceSoapBindingStub against the current address and tags it with the
 * current WSDD service name, so a setter affects only stubs created after it. setEndpointAddress
 * accepts only that one port name, given as a string or as the local part of a QName.
 */
package wfr.web.generated;

public class WFRAdminWebServiceServiceLocator extends org.apache.axis.client.Service implements wfr.web.generated.WFRAdminWebServiceService {

  public WFRAdminWebServiceServiceLocator() {
  }


  public WFRAdminWebServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
    super(config);
  }

  public WFRAdminWebServiceServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
    super(wsdlLoc, sName);
  }

  // Use to get a proxy class for WFRAdminWebService
  private java.lang.String WFRAdminWebService_address = "http://localhost:8080/trunk/services/WFRAdminWebService";

  public java.lang.String getWFRAdminWebServiceAddress() {
    return WFRAdminWebService_address;
  }

  // The WSDD service name defaults to the port name.
  private java.lang.String WFRAdminWebServiceWSDDServiceName = "WFRAdminWebService";

  public java.lang.String getWFRAdminWebServiceWSDDServiceName() {
    return WFRAdminWebServiceWSDDServiceName;
  }

  /**
   * The name set here becomes the port name of each stub created afterwards; stubs already handed
   * out keep their old name.
   */
  public void setWFRAdminWebServiceWSDDServiceName(java.lang.String name) {
    WFRAdminWebServiceWSDDServiceName = name;
  }

  public wfr.web.generated.WFRAdminWebService getWFRAdminWebService() throws javax.xml.rpc.ServiceException {
    java.net.URL endpoint;
    try {
      // A malformed stored address is reported as a ServiceException here, before any stub is
      // built.
      endpoint = new java.net.URL(WFRAdminWebService_address);
    } catch (java.net.MalformedURLException e) {
      throw new javax.xml.rpc.ServiceException(e);
    }
    return getWFRAdminWebService(endpoint);
  }

  /**
   * Unlike getPort, this returns null instead of throwing when the stub constructor raises an
   * AxisFault, so the result needs a null check.
   */
  public wfr.web.generated.WFRAdminWebService getWFRAdminWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
    try {
      wfr.web.generated.WFRAdminWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRAdminWebServiceSoapBindingStub(portAddress, this);
      _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
      return _stub;
    } catch (org.apache.axis.AxisFault e) {
      return null;
    }
  }

  public void setWFRAdminWebServiceEndpointAddress(java.lang.String address) {
    WFRAdminWebService_address = address;
  }


  /**
   * For the given interface, get the stub implementation.
   * If this service has no port for the given interface,
   * then ServiceException is thrown.
   */
  @SuppressWarnings("unchecked")
  public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
    try {
      // This matches only when the requested interface is WFRAdminWebService or a subtype of it. A
      // broader type such as java.rmi.Remote falls through to the exception below, and a null
      // argument fails inside the try and is rewrapped as a ServiceException.
      if (wfr.web.generated.WFRAdminWebService.class.isAssignableFrom(serviceEndpointInterface)) {
        wfr.web.generated.WFRAdminWebServiceSoapBindingStub _stub = new wfr.web.generated.WFRAdminWebServiceSoapBindingStub(new java.net.URL(WFRAdminWebService_address), this);
        _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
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
    // A null port name falls back to lookup by interface. The known local name uses the configured
    // address, and any other name gets an interface-based stub renamed to the full QName.
    if (portName == null) {
      return getPort(serviceEndpointInterface);
    }
    java.lang.String inputPortName = portName.getLocalPart();
    if ("WFRAdminWebService".equals(inputPortName)) {
      return getWFRAdminWebService();
    } else {
      java.rmi.Remote _stub = getPort(serviceEndpointInterface);
      ((org.apache.axis.client.Stub) _stub).setPortName(portName);
      return _stub;
    }
  }

  public javax.xml.namespace.QName getServiceName() {
    return new javax.xml.namespace.QName("http://web.wfr", "WFRAdminWebServiceService");
  }

  /**
   * The set is built on the first getPorts call and then reused; it holds the one admin port QName
   * in the service namespace.
   */
  private java.util.HashSet ports = null;

  @SuppressWarnings("unchecked")
  public java.util.Iterator getPorts() {
    if (ports == null) {
      ports = new java.util.HashSet();
      ports.add(new javax.xml.namespace.QName("http://web.wfr", "WFRAdminWebService"));
    }
    return ports.iterator();
  }

  /**
   * Set the endpoint address for the specified port name.
   */
  public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
    
// Only the exact name WFRAdminWebService updates the address; any other string, including null,
// throws a ServiceException.
if ("WFRAdminWebService".equals(portName)) {
      setWFRAdminWebServiceEndpointAddress(address);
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
    // Only the local part is compared, so the QName's namespace is ignored; a null QName raises a
    // NullPointerException.
    setEndpointAddress(portName.getLocalPart(), address);
  }

}

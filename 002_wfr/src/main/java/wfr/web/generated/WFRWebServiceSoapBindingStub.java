package wfr.web.generated;

/**
 * Axis client stub of WFRWebService (rpc/encoded, namespace http://web.wfr): each method is one
 * call of the operation of the same name, the arguments in the order the service takes them
 * (wfr.web.WFRWebService: system, user, password, rule).
 */
public class WFRWebServiceSoapBindingStub extends org.apache.axis.client.Stub implements wfr.web.generated.WFRWebService {

  public WFRWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
    this.service = service == null ? new org.apache.axis.client.Service() : service;
    this.cachedEndpoint = endpointURL;
  }

  private java.lang.String invoke(java.lang.String operation, java.lang.Object... args) throws java.rmi.RemoteException {
    try {
      org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
      call.setTargetEndpointAddress(cachedEndpoint);
      call.setUsername(cachedUsername);
      call.setPassword(cachedPassword);
      if (cachedTimeout != null)
        call.setTimeout(cachedTimeout);
      if (cachedPortName != null)
        call.setPortName(cachedPortName);
      if (maintainSessionSet)
        call.setMaintainSession(maintainSession);
      setRequestHeaders(call);
      setAttachments(call);
      call.setOperationName(new javax.xml.namespace.QName("http://web.wfr", operation));
      return (java.lang.String) call.invoke(args);
    } catch (javax.xml.rpc.ServiceException e) {
      throw org.apache.axis.AxisFault.makeFault(e);
    }
  }

  public java.lang.String callRuleWithoutParams(java.lang.String user, java.lang.String password, java.lang.String system, java.lang.String rule) throws java.rmi.RemoteException {
    return invoke("callRuleWithoutParams", system, user, password, rule);
  }

  public java.lang.String callRule(java.lang.String user, java.lang.String password, java.lang.String system, java.lang.String rule, java.lang.String[] params) throws java.rmi.RemoteException {
    return invoke("callRule", system, user, password, rule, params);
  }

  public java.lang.String test() throws java.rmi.RemoteException {
    return invoke("test");
  }
}

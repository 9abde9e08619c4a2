package wfr.web.generated;

/**
 * Axis client stub of WFRWebService (rpc/encoded, namespace http://web.wfr): each method is one
 * call of the operation of the same name, the arguments in the order the service takes them
 * (wfr.web.WFRWebService: system, user, password, rule).
 */
public class WFRWebServiceSoapBindingStub extends SoapBindingStub implements wfr.web.generated.WFRWebService {

  public WFRWebServiceSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
    super(endpointURL, service);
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

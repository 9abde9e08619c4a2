/*
 * Gives the generated wfr service stubs one shared call path: each invoke builds a fresh Axis
 * Call, copies the stub's endpoint, credentials, optional timeout, port and session setting onto
 * it, and returns the reply cast to String.
 */
package wfr.web.generated;

/**
 * Axis client stub of a wfr web service (rpc/encoded, namespace http://web.wfr): invoke makes one
 * call of the named operation with the arguments in order.
 */
abstract class SoapBindingStub extends org.apache.axis.client.Stub {

  SoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
    // Without a given service, a new Axis client Service is created, so createCall has a service
    // to work on.
    this.service = service == null ? new org.apache.axis.client.Service() : service;
    this.cachedEndpoint = endpointURL;
  }

  java.lang.String invoke(java.lang.String operation, java.lang.Object... args) throws java.rmi.RemoteException {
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
      // A ServiceException from createCall leaves as an AxisFault, which is a RemoteException and
      // so fits the method's throws clause.
      throw org.apache.axis.AxisFault.makeFault(e);
    }
  }
}

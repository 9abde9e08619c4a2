/*
 * Declares the lookup for the rule service port: its endpoint address, and a stub for either the
 * default address or a given URL.
 */
package wfr.web.generated;

public interface WFRWebServiceService extends javax.xml.rpc.Service {
    public java.lang.String getWFRWebServiceAddress();

    public wfr.web.generated.WFRWebService getWFRWebService() throws javax.xml.rpc.ServiceException;

    public wfr.web.generated.WFRWebService getWFRWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

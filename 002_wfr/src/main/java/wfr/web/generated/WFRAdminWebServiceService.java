/*
 * Declares the lookup for the admin service port: its endpoint address, and a stub for either the
 * default address or a given URL.
 */
package wfr.web.generated;

public interface WFRAdminWebServiceService extends javax.xml.rpc.Service {
    public java.lang.String getWFRAdminWebServiceAddress();

    public wfr.web.generated.WFRAdminWebService getWFRAdminWebService() throws javax.xml.rpc.ServiceException;

    public wfr.web.generated.WFRAdminWebService getWFRAdminWebService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}

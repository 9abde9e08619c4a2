package wfr.rules;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;

/**
 * Exports a system's web service rules (WFRSystem.WEBSERVICE_EXPORTER, a WebServiceExporter by
 * default).
 */
public interface WebServiceExporterFactoryInterface {

	void export(WFRSystem system, DBConnection connection) throws Exception;
}

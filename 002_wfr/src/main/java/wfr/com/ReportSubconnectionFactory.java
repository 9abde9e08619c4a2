/*
 * Picks the subconnection helper from the advanced property
 * "Relatorio:ConexaoAdicional:UsarDaMemoria": true gives the file-writing memory variant,
 * otherwise the base variant.
 */
package wfr.com;

import wfr.sys.WFRData;
import wfr.util.Functions;

public class ReportSubconnectionFactory {

	private ReportSubconnectionFactory() {}

	public static ReportSubconnectionData getInstance(WFRSystem system, WFRData data){
		if (Functions.stringToBoolean(system.getAdvancedProperty("Relatorio:ConexaoAdicional:UsarDaMemoria"))) {
			return new ReportSubconnectionMemoryData(system, data);
		} else {
			return new ReportSubconnectionData(system);
		}
	}
}

/*
 * Builds WFRReport objects from report definitions, trying files on disk first and then the
 * database. The reference-based getInstance asks getReportFromRTM for a file-based report. That
 * method reads a per-system reports folder, resolves the reference through names.properties, and
 * loads either a bridge report.data file or a .rtm file. When it returns null, the FR_RELATORIO
 * table is queried instead. Both paths turn the content into a StringBuffer, hand it to the
 * content-based getInstance to pick the report class, then set name and id on the result.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRReportFactory {

	private static Logger logger = Logger.getLogger(WFRReportFactory.class);

	private WFRReportFactory() {
		
	}
	
	/**
	 * A file-based report wins when found; otherwise a missing row or empty content raises
	 * WFRException instead of returning null.
	 */
	public final static WFRReport getInstance(WFRSystem wfrSystem, String reportRef, DBConnection dbConn) throws Exception {
		Object reportContent = null;
		WFRReport retorno = null;

		retorno = getReportFromRTM(wfrSystem, reportRef);
		if(retorno == null) {
			ResultSet rs = null;
			// A numeric reference such as "42" is matched against REL_CODIGO; any other text, such
			// as "Vendas", is matched against REL_NOME within the system's real code.
			if(Functions.isNumeric(reportRef))
				rs = dbConn.getResultSetParameterized("SELECT * FROM FR_RELATORIO WHERE REL_CODIGO = ?", Long.parseLong(reportRef));
			else
				rs = dbConn.getResultSetParameterized("SELECT * FROM FR_RELATORIO WHERE SIS_CODIGO = ? AND REL_NOME = ?", wfrSystem.getRealCode(), reportRef);
			try {
				// Checando se retornou dados
				if(!rs.next()) {
					throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND, reportRef);
				}
				// Recuperando o conteúdo do relatório
				StringBuffer reportSB = null;
				reportContent = rs.getObject("REL_CONTEUDO");
				if(reportContent == null) {
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, reportRef);
				}
				String newRepContent = "";
				// Blob bytes are decoded with the platform default charset, byte[] with
				// Settings.CHARSET, and Clob text is taken as is; only the last branch strips
				// Picture.Data blocks.
				if(reportContent instanceof Blob) {
					Blob blob = (Blob)reportContent;
					newRepContent = new String(blob.getBytes(1, (int)blob.length()));				
				}
				else if(reportContent instanceof Clob) {
					Clob clob = (Clob)reportContent;
					newRepContent = new String(clob.getSubString(1, (int)clob.length()));
				}
				else if (reportContent instanceof byte[]) {
					newRepContent = new String((byte[])reportContent, Settings.CHARSET);
				}
				else {
					newRepContent = reportContent.toString();			
					// Removendo imagens dos componentes
					while(newRepContent.indexOf("Picture.Data") > -1) {
						newRepContent = newRepContent.replace(newRepContent.substring(newRepContent.indexOf("Picture.Data"), newRepContent.indexOf("}", newRepContent.indexOf("Picture.Data"))+1), "");
					}
				}

				if(newRepContent.length() == 0) {
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, reportRef);
				}
				reportSB = new StringBuffer(newRepContent);
				// The subtype comes from the content, then name and id are overwritten from the
				// row, so the id is REL_CODIGO read as text.
				retorno = getInstance(wfrSystem, reportSB);
				retorno.setName(rs.getString("REL_NOME"));
				retorno.setId(rs.getString("REL_CODIGO"));
			}
			finally {
				// The result set is closed on both the success and the exception paths.
				DBConnection.close(rs);
			}			
		}
		return retorno;
	}

	/**
	 * Returns null, which sends the caller to the database, when the folder is absent, the
	 * reference doesn't resolve to a numeric code, or a file is not found.
	 */
	private static WFRReport getReportFromRTM(WFRSystem system, String ref) throws WFRException, Exception {
		WFRReport wfrReport = null;
		StringBuffer reportSB = null;
		String reportPath = "";
		String reportName = "";
		String reportCode = "";
		
		try {
			char sep = File.separatorChar;
			// For system code "ABC" this is the config dir followed by reports/system_abc/.
			String dirReportsPath =  WFRConfig.dir() + sep + "reports" + sep  + "system_" + system.getCode().toLowerCase() + sep;	
			logger.debug("Checando pasta '" + dirReportsPath + "': " + Functions.exists(dirReportsPath));
			if(!Functions.exists(dirReportsPath))
				return null;
			
			String namesPropertiesContent  = Functions.getFileContent(dirReportsPath + "names.properties").toString();		
			// names.properties is split into entries by newline and into key and value by '='. A
			// numeric ref is used directly as the file code, and its name is whatever the map
			// holds under that key. Any other ref is a key whose value must be the numeric code.
			Map map = Functions.stringToMap(namesPropertiesContent, "\n", "=");	
			if(Functions.isNumeric(ref)) {
				reportPath = ref;
				reportName = (String)map.get(ref);
			}
			else {
				reportPath = (String)map.get(ref);	
				reportName = ref;
			}
	
			// A reference whose resolved path isn't numeric yields null, so the database lookup
			// runs.
			if(!Functions.isNumeric(reportPath))
				return null;
			reportCode = reportPath;
	
			File file = null;
			// Bridge content is read line by line from
			// reportsDir()/bridge/<code>/<ref>/report.data, with the system line separator after
			// each line. This path does no Picture.Data stripping.
			if(Functions.reportHasBridge(system, ref)) {
				file = new File(WFRConfig.reportsDir() + "/bridge/" + system.getCode() + "/" + ref + "/report.data");
				logger.debug("Lendo conteúdo do arquivo bridge: '" + file.getAbsolutePath() + "'");
	
				FileReader fr = null;
				BufferedReader br = null;
				try {
					fr = new FileReader(file);
					br = new BufferedReader(fr);			
					reportSB = new StringBuffer();
					String line = null;
					while((line = br.readLine()) != null) {
						reportSB.append(line);
						reportSB.append(System.getProperty("line.separator"));
					}	
				}
				finally {
					if(fr != null)
						fr.close();
					if(br != null)
						br.close();
				}
			}
			else {
				String reportPathName = dirReportsPath + reportPath + ".rtm";	
				logger.debug("Lendo conteúdo do arquivo: '" + reportPathName + "'");
				reportSB = Functions.getFileContent(reportPathName);		
				// Removendo imagens dos componentes
				while(reportSB.indexOf("Picture.Data") > -1) {
					reportSB = reportSB.replace(reportSB.indexOf("Picture.Data"), reportSB.indexOf("}", reportSB.indexOf("Picture.Data")) + 1, "");			
				}			
			}
			wfrReport = getInstance(system, reportSB);
			if(wfrReport != null) {
				wfrReport.setName(reportName);
				wfrReport.setId(reportCode);
			}
		}
		catch(FileNotFoundException e) {
			return null;
		}
		return wfrReport;		
	}

	/**
	 * Dispatches on a marker at index 0: "object TMakerReport" gives WFRMakerReport, "object
	 * repGeradorRelatorio: TppReport" gives WFRReport, and '<report type="jasperReports"' gives
	 * WFRJasperReport. Any other non-empty content must contain a report tag whose type names a
	 * class with a (WFRSystem, StringBuffer) constructor. Empty content returns null.
	 */
	public final static WFRReport getInstance(WFRSystem wfrSystem, StringBuffer content) throws WFRException, Exception {
		WFRReport report = null;
		if(content.indexOf("object TMakerReport") == 0) {
			report = new WFRMakerReport(wfrSystem, content);
		}
		else if(content.indexOf("object repGeradorRelatorio: TppReport") == 0) {
			report = new WFRReport(wfrSystem, content);
		}
		else if(content.indexOf("<report type=\"jasperReports\"") == 0) {
			report = new WFRJasperReport(wfrSystem, content);
		}
		else if(content.length() != 0) {
			// The reluctant group stops at the first closing quote, so '<report
			// type="x.y.MyReport"' captures "x.y.MyReport".
			String pattern = "<report\\s+type=\"(.+?)\"";
			Pattern patt = Pattern.compile(pattern);
			Matcher match = patt.matcher(content.toString());
			if(!match.find()) {
				throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			}
			String classType = match.group(1);			
			try {
				Constructor constructor = Class.forName(classType).getConstructor(new Class[] {WFRSystem.class, StringBuffer.class});
				report = WFRReport.class.cast(constructor.newInstance(new Object[] {wfrSystem, content}));
			}
			catch (Exception e) {
				throw new WFRException(e, ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			}
		}
		return report;
	}
	
}

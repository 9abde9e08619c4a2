/*
 * Parses the text of a report definition, made of nested "object ... end" blocks, into a
 * parameter-entry form with one component per filter criterion, and into a sorted list of the
 * fields the report's queries use. It then runs an external report generator. The constructor
 * stores the text and calls create(). create() cuts out the lookup section, rewrites the criteria
 * blocks into one parsable tree and keeps those marked AutoSearch. It hands them to
 * convertComponents(), which builds the WFRComponents on a new WFRDBForm registered with the
 * system, and then it drops the parsed text. run() either delegates to a bridge report loaded from
 * a "report.data" file or builds a command line for the generator and checks its result.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class WFRReport {

	/**
	 * create() always sets the type to ReportBuilder.
	 */
	public enum ReportType {ReportBuilder, MakerReport};
	
	private static Logger logger = Logger.getLogger(WFRReport.class);	
	
	// delimitadores da sessao de lookups no rtm
	private final String tokenIni = ":Begin";
	private final String tokenEnd = "End:";
	
	protected WFRSystem sys;

	protected String file;

	protected String name;	

	/**
	 * Hash of the complete report text, passed to the generator as RTMHash.
	 */
	protected int hash;

	/**
	 * AutoSearch criteria collected by create() and consumed by convertComponents(); create()
	 * empties the list once the form is built.
	 */
	protected ArrayList<ReportObject> criterias = new ArrayList<ReportObject>();

	protected String id;

	/**
	 * Tree parsed from the lookup section; it is non-null only while create() runs.
	 */
	protected ReportObject lookups;	
	
	protected boolean printToFile = false;

	protected DBConnection db;

	protected boolean formReport = false;
	
	protected int formCode = -1;
	
	protected ReportType type = ReportType.ReportBuilder;
	
	protected ArrayList<WFRComponent> components = new ArrayList<WFRComponent>();

	/**
	 * Raw report text; create() sets it to null at its end, so getEOLIndex() and any other reader
	 * of it only work during construction.
	 */
	protected StringBuffer allFile = new StringBuffer();

	protected WFRForm form;

	/**
	 * Fields keyed "TABLE.FIELD", with one entry per key; sortList holds the same fields in sorted
	 * order.
	 */
	protected HashMap<String, WFRField> sort = new HashMap<String, WFRField>();

	protected ArrayList<WFRField> sortList = new ArrayList<WFRField>();

	/**
	 * Report built from "report.data" on the first run() that finds that file, then reused by
	 * later runs.
	 */
	protected WFRReport bridge = null;

	protected boolean localReportSupport = true;
	
	public WFRReport(WFRSystem sys, StringBuffer file) throws WFRException {
	
		this.sys = sys;
		allFile = file;
		
		hash = file.toString().hashCode();
		
		// Local report support depends only on whether that cab file exists when the report is
		// constructed.
		localReportSupport = new File(WFRConfig.dir() + "/apps/WebrunReports.cab").exists();		
				
		// create() reads sys and allFile, so both are assigned before it is called.
		create();
		
	}

	protected void create() throws WFRException {
	
		int beginRB = -1;
		
		ArrayList<DataView> dataViews;

		WFRField field;
		
		// verificar se o relatorio roda com "print to file"
		if (allFile.indexOf("AllowPrintToFile = True") != -1) {
		
			printToFile = true;
			
		}
		
		type = ReportType.ReportBuilder;		
		
		// lastIndexOf means only the last ":Begin" section is taken, and the matching "End:" is
		// searched from there on.
		beginRB = allFile.lastIndexOf(tokenIni);
				
		// encontrar o fim da sessao de lookups
		int endRB = allFile.indexOf(tokenEnd, beginRB);
		
		String lookups = "";
		if (beginRB != -1) {
			
			// Rewriting the delimiters into "object " and "end\r" lets ReportObject parse the
			// lookup section like any other block, e.g. ":Begin ... End:" becomes "object  ...
			// end\r".
			lookups = allFile.substring(beginRB, endRB + tokenEnd.length()).replaceAll(tokenIni, "object ").replaceAll(tokenEnd, "end\r");
			
		}
		
		// With no lookup section the limit moves to the end of the text, so the SQLFieldName scan
		// below covers the whole file.
		if (beginRB == -1) {
			
			beginRB = allFile.length();
			
		}		
		
		// precisamos das DataViews e suas criterias
		dataViews = new ArrayList<DataView>();
		
		// criterias se referenciam a uma dataview especifica
		int amountFindDataView = 0;
		int posDataView = allFile.indexOf("object daSQLQueryDataView"); 				
				
		while (posDataView != -1) {
			
			amountFindDataView++;
			
			DataView dv = new DataView();

			// The name runs from just after the first space to the next colon, e.g. "object
			// daSQLQueryDataView2: T..." gives "daSQLQueryDataView2".
			int fim = allFile.indexOf(" ", posDataView) + 1;
			int fim2 = allFile.indexOf(":", posDataView);			
			
			dv.name = allFile.substring(fim, fim2);
			dv.pos = posDataView;
			dataViews.add(dv);
			
			// Searching from pos + 5 skips the match just handled; the loop stops after 101
			// matches.
			posDataView = allFile.indexOf("object daSQLQueryDataView", posDataView + 5);
			
			if (amountFindDataView > 100) {
				
				break;
				
			}			
			
		}		
		
		dataViews.trimToSize();		
		
		// as criterias tb
		StringBuffer allCriterias = new StringBuffer();

		int posCriteria = allFile.indexOf("object daCriteria", 0);

		int posOBrigat = 0;

		int posFCrite = 0;

		int amountFindCriteria = 0;
		
		while (posCriteria != -1) {

			// 17 is the length of "object daCriteria", so "object daCriteria3: TdaCriteria" yields
			// "3", which fixNum turns into "03"; a non-numeric suffix makes Integer.parseInt throw
			// NumberFormatException.
			int fim2 = allFile.indexOf(":", posCriteria);

			String criteria = allFile.substring(posCriteria + 17, fim2);

			criteria = fixNum(criteria);
			
			amountFindCriteria++;
			
			// A criteria block is kept only when a TdaField object opens before the first "end\r"
			// after it, that is, when the criteria contains a field.
			posOBrigat = allFile.indexOf("object TdaField\r", posCriteria);

			posFCrite = allFile.indexOf("end\r", posCriteria);

			if ((posFCrite > posOBrigat) && (posOBrigat != -1) && (posFCrite != -1)) {
				
				// Default used when no DataView is declared before the criteria.
				String dataViewName = "daSQLQueryDataView1";
				
				// utiliza a ultima dataview declarada antes da criteria
				for (int y = dataViews.size() - 1; y >= 0; y--) {
					
					DataView d = dataViews.get(y);
					
					if (posCriteria > d.pos) {
						
						dataViewName = d.name;
						
						break;
						
					}
					
				}				
				
				// Example: DataView "daSQLQueryDataView1" and criteria "3" give the dictionary key
				// "01.03".
				String dictionary = fixNum(dataViewName.replaceAll("daSQLQueryDataView", "")) + "." + criteria;			
				
				// The first "end\r\n" after the criteria closes its nested TdaField, so Dictionary
				// and DataViewName become TdaField properties, which convertComponents() later
				// reads from the field object.
				String criteria1 = allFile.substring(posCriteria, posFCrite + 5).replace("end\r\n", "Dictionary = '" + dictionary + "'\r\nDataViewName = '" + dataViewName + "'\r\nend\r\n");
				
				// The appended "end" closes the criteria object itself, which the cut-out text
				// leaves open.
				allCriterias.append(criteria1 + "\nend\r");
				
			}
			
			// The next search starts past the end just consumed; the loop stops after 1001
			// criteria.
			posCriteria = allFile.indexOf("object daCriteria", posFCrite + 5);
			
			if (amountFindCriteria > 1000) {
				
				break;
				
			}
			
		}

		// monta um indice de objetos criterias,
		// para assim identificar os criterias "auto search" e suas lookups
		// ligadas a dataviews
		allCriterias.insert(0, "object repGeradorRelatorio: TppReport\r\n");
		
		// Closes the wrapper object opened by the insert above, so the collected blocks parse as
		// children of one root.
		allCriterias.append("end\r");

		ReportObject criteriasRO = new ReportObject(allCriterias.toString());

		// seleciona somente 'auto search = criterios de filtro'
		List<ReportObject> listCriteria = criteriasRO.find("TdaCriteria", "type");

		for (int curs = 0; curs < listCriteria.size(); curs++) {

			// A criteria without a TdaField, or with AutoSearch other than "True", is not turned
			// into a form component.
			ReportObject crTdaField = listCriteria.get(curs).findFirst("TdaField", "type");

			// significa um filtro "where" por um relatorio html normal..
			if ((crTdaField != null) && (crTdaField.getProperty("AutoSearch").compareToIgnoreCase("True") == 0)) {

				criterias.add(listCriteria.get(curs));

			}

		}

		criterias.trimToSize();		
		
		// convertComponents() reads both criterias and this.lookups, so both are filled before the
		// call.
		this.lookups = new ReportObject(lookups);
		
		convertComponents();
		
		// The dictionary is parsed again here to supply captions for the order fields.
		ReportObject objD = this.lookups.findFirst("TDictionary", "type");
		
		HashMap<String, String> dictionaryMap = null;
		
		if (objD != null) {
		
			dictionaryMap = convertDictionary(objD.getProperty("Items.Strings"));

		} else {
			
			dictionaryMap = new HashMap<String, String>();
			
		}
			
		// inicializar list de campos MetaData dos sqls
		int inicio = allFile.indexOf("SQLFieldName = ");
		
		int amountFind = 0;
		
		// Only SQLFieldName entries that appear before the lookup section are collected; the loop
		// stops after 10001 entries.
		while (inicio != -1 && beginRB > inicio) {			
			
			amountFind++;
			
			// Plus 2 skips "= " so the value starts right after the space.
			int inicio2 = allFile.indexOf("=", inicio) + 2;
			
			int fim1 = getEOLIndex(inicio);
			
			// Quotes become spaces and are trimmed away, e.g. "'CODE'" gives "CODE".
			String sqlFieldName = allFile.substring(inicio2, fim1).replace('\'', ' ').trim();
			
			// The table is taken from the next TableName line after the field name; if none
			// follows, the field is skipped.
			int posTable = allFile.indexOf("TableName =", fim1); // fim do sqlFieldName

			if (posTable != -1) {
				
				int ini = allFile.indexOf("=", posTable) + 2;
				
				fim1 = getEOLIndex(posTable);
				
				String table = allFile.substring(ini, fim1).replace('\'', ' ').trim();
				
				// When "TABLE.FIELD" is already present, the later occurrence is ignored, so the
				// first one found wins.
				if (!sort.containsKey(table + "." + sqlFieldName)) {
				
					String comment = null;
					
					// Caption priority: the dictionary comment with colons removed, then the
					// system's field definition, then a new field captioned with its own column
					// name.
					if ((comment = dictionaryMap.get(table + "." + sqlFieldName)) != null) {
						
						field = new WFRField(sys, convertStr(comment).replaceAll(":", "").trim(), table, sqlFieldName, "", null);
						
					} else {

						field = sys.getField(table, sqlFieldName);
												
						if (field == null) {
						
							field = new WFRField(sys, sqlFieldName, table, sqlFieldName, "", null);
							
						}
						
					}
					
					sort.put(table + "." + sqlFieldName, field);
					
					sortList.add(field);

				} 			
				
			}						
			
			// If no TableName was found, fim1 is still the end of the SQLFieldName line, so the
			// scan resumes from there.
			inicio = allFile.indexOf("SQLFieldName = ", fim1);
			
			if (amountFind > 10000) {
				
				break;
				
			}			
			
		}

		// Sorting relies on the natural ordering of WFRField.
		Collections.sort(sortList);
		
		// The parsing data is released once the form and field lists are built.
		criterias.clear();
		
		this.lookups = null;
		
		dictionaryMap = null;		
		
		allFile = null;
		
	}	
	
	/**
	 * Returns the next CR from start, or the next LF if no CR remains, or -1 when neither exists.
	 */
	private int getEOLIndex(int start) {
		
		int pos = allFile.indexOf("\r", start);
		
		if (pos == -1) pos = allFile.indexOf("\n", start);
		
		return pos;
		
	}

	public String fixNum(String number) {

		return fixNum(Integer.parseInt(number));

	}	
	
	/**
	 * Pads to two digits: 3 gives "03", 12 stays "12".
	 */
	public String fixNum(int i) {

		if (i < 10) {

			return "0" + i;

		} else {

			return "" + i;

		}

	}

	public boolean printToFile() {

		return printToFile;

	}

	public String getID() {

		return id;

	}

	public String getFile() {

		return file;

	}

	public List<WFRComponent> components() {

		return components;

	}

	public Map<String, WFRField> getOrderFields() {

		return sort;

	}

	public List<WFRField> getOrderFieldsList() {

		return sortList;

	}

	public String getName() {

		return name;

	}
	
	/**
	 * Splits "TABLE.FIELD" into a pair; a missing part becomes "" and any part after the second is
	 * ignored.
	 */
	private String [] toSet( String str ){
		
		StringTokenizer strTok ;
		strTok = new StringTokenizer(str,".");
		String stValue[] = new String [2];
		
		if( strTok.hasMoreElements() ){
			stValue[0] = strTok.nextToken();
		}else{
			stValue[0] = "";
		}
		
		if( strTok.hasMoreElements() ){
			stValue[1] = strTok.nextToken();
		}else{
			stValue[1] = "";
		}
		
		return stValue;
		
	}
	
	/**
	 * The text is wrapped in single quotes so it reaches Functions.delphiStringToJavaString as a
	 * quoted literal.
	 */
	private static String convertStr(String text) {
	
		return Functions.delphiStringToJavaString('\'' + text + '\'');
		
	}	

	/**
	 * Reads the Items.Strings value as normalizeParams leaves it, with entries separated by ";"
	 * and each "=" rewritten as "c:c"; the map key is the text inside the first brackets. Example:
	 * "'Item[01.03]c:cCustomer'" gives "01.03" mapped to "Customer".
	 */
	private HashMap<String, String> convertDictionary(String items) {

		HashMap<String, String> dictionaryMap = new HashMap<String, String>();
		
		String str;

		StringTokenizer strTok = new StringTokenizer(items, ";");
		
		while (strTok.hasMoreElements()) {

			str = strTok.nextToken().trim();
						
			if (str.length() > 0) {
				
				if (!(str.length() <= 0 || str.charAt(0) != '\'')) {

					str = str.substring(1, str.length());					

				}
					
				if (!(str.length() <= 0 || str.charAt(str.length() - 1) != '\'')) {

					str = str.substring(0, str.length() - 1);					

				}	

				String key = "";
				
				String comment = "";
				
				key = str.substring(0, str.indexOf("c:c"));
				
				comment = str.substring(str.indexOf("c:c") + 3);
				
				if (key.length() > 0 && comment.length() > 0) {
				
					key = key.trim();
					
					int indKey = key.indexOf("[");
					
					String index = key.substring(indKey + 1, key.indexOf("]", indKey)).trim();
					
					// Any further "c:c" inside the comment goes back to "=", restoring the
					// original text.
					comment = comment.replaceAll("c:c", "=").trim();
					
					dictionaryMap.put(index, comment);					
					
				}																					
						
			}
						
		}
		
		return dictionaryMap;

	}	

	/**
	 * Both date kinds map to DATE and currency maps to DOUBLE; any unknown name gives OTHER.
	 */
	private int convertFromRBType(String rbType) {

		// verificar qual o tipo
		if (rbType.equalsIgnoreCase("dtDouble")) {
			
			return java.sql.Types.DOUBLE;
			
		} else if (rbType.equalsIgnoreCase("dtInteger")) {
			
			return java.sql.Types.INTEGER;
			
		} else if (rbType.equalsIgnoreCase("dtDate")) {

			return java.sql.Types.DATE;

		} else if (rbType.equalsIgnoreCase("dtDateTime")) {

			return java.sql.Types.DATE;

		} else if (rbType.equalsIgnoreCase("dtCurrency")) {
			
			return java.sql.Types.DOUBLE;
			
		} else {

			return java.sql.Types.OTHER;

		}

	}
	
	public static final Integer DefaultComponentHeight = 38;

	public static final Integer ReportFormWidth = 200;
	
	public static final Integer ReportComponentWidth = 226;
	
	/**
	 * With ReportFormWidth 200: half width 100, row width 100 - 25 = 75, and date label width 200
	 * - 150 = 50.
	 */
	public static final Integer ReportFormHalfWidth = ReportFormWidth / 2;
	
	public static final Integer ReportFormRowWidth = ReportFormHalfWidth - ReportFormHalfWidth / 4;	
	
	public static final Integer ReportFormPadding = 15;
	
	public static final Integer DefaultContainerWidth = 560;

	public static final Integer DefaultContainerHeight = 250;

	public static final Integer DefaultComponentBottom = 35;
	
	public static final Integer DefaultComponentDistance = 15;
	
	public static final Integer DefaultDateLabelWidth = ReportFormWidth - ReportFormRowWidth * 2;	

	/**
	 * Builds one form component per AutoSearch criteria, and two for a "between" criteria, laying
	 * them out top to bottom. It registers the form with the system before adding components and
	 * processes it after the last one.
	 */
	private void convertComponents() throws WFRException {

		WFRDataType dType = null;
		
		WFRField field;

		ReportObject objD = lookups.findFirst("TDictionary", "type");
		HashMap<String, String> dictionaryMap = null;

		if (objD != null) {
		
			dictionaryMap = convertDictionary(objD.getProperty("Items.Strings"));

		} else {
			
			dictionaryMap = new HashMap<String, String>();
			
		}
		
		// Starting Y: 38 / 1.75 = 21.7, truncated to 21, plus 15 padding gives 36.
		int posicao = (int) ((float) DefaultComponentHeight / 1.75f) + ReportFormPadding;
		
		int componentCount = 0;
		
		try {

			form = new WFRDBForm(sys, this.hashCode());
			
		} catch (Exception e) {
			
			throw new WFRException(e);
			
		}
		
		form.setDescription(name);
		
		sys.addForm(form);
		
		for (int c = 0; c < criterias.size(); c++) {

			ReportObject ro = criterias.get(c);

			ReportObject tFTDAField = ro.findFirst("TdaField", "type");

			boolean required = tFTDAField.getProperty("Mandatory").equals("True");
			boolean getAll = tFTDAField.getProperty("ShowAllValues").equals("True");

			int maxC = 1;

			// A "between" criteria gets a start component and an end component.
			if (ro.getProperty("Operator").compareTo("dacoBetween") == 0) {

				maxC = 2;
				
			}

			for (int cont = 1; cont <= maxC; cont++) {

				int tipo = -1;

				tipo = convertFromRBType(tFTDAField.getProperty("DataType"));				

				Map<ComponentProperty, String> param = new HashMap<ComponentProperty, String>();				

				int typeComponent = -1;

				param.put(ComponentProperty.CRITERIA, ro.getName());

				// Names follow the criteria index and the component number, e.g.
				// "ReportComponent0_1" and "ReportComponent0_2".
				param.put(ComponentProperty.NOME, "ReportComponent" + c + "_" + cont);
				
				// Dictionary "01.03" splits into "01" and "03"; parseInt drops the padding, giving
				// "consulta1_filtro3", with "_inicial" added for the start of a "between" pair.
				String [] dictionaryFields = tFTDAField.getProperty("Dictionary").split("\\.");
				
				if (cont == 1) {
					
					param.put(ComponentProperty.CAMPO, tFTDAField.getProperty("SQLFieldName"));
					
					if (maxC == 2)
						param.put(ComponentProperty.GENERATED_CRITERIA, "consulta" + String.valueOf(Integer.parseInt(dictionaryFields[0])) + "_filtro" + String.valueOf(Integer.parseInt(dictionaryFields[1])) + "_inicial");
					else
						param.put(ComponentProperty.GENERATED_CRITERIA, "consulta" + String.valueOf(Integer.parseInt(dictionaryFields[0])) + "_filtro" + String.valueOf(Integer.parseInt(dictionaryFields[1])));
					
				} else {
					
					// The end component of a pair uses the field name plus "_copy" and the
					// "_filtro_final…_final" criteria name.
					param.put(ComponentProperty.CAMPO, tFTDAField.getProperty("SQLFieldName") + "_copy");
					
					param.put(ComponentProperty.GENERATED_CRITERIA, "consulta" + String.valueOf(Integer.parseInt(dictionaryFields[0])) + "_filtro_final" + String.valueOf(Integer.parseInt(dictionaryFields[1])) + "_final");
					
				}
				
				param.put(ComponentProperty.TABELA, tFTDAField.getProperty("TableName"));
				
				// Only the first component gets a caption; a dictionary entry for the criteria
				// overrides the field alias.
				if (cont != 2) {

					param.put(ComponentProperty.DESCRICAO, convertStr(tFTDAField.getProperty("FieldAlias")));
					
					if (dictionaryMap.containsKey(tFTDAField.getProperty("Dictionary"))) {
						
						param.put(ComponentProperty.DESCRICAO, convertStr(dictionaryMap.get(tFTDAField.getProperty("Dictionary"))));
						
					}
					
				}

				param.put(ComponentProperty.ALTURA, DefaultComponentHeight.toString());

				// Numeric, date and "between" inputs are 89 wide, others 273; a single lookup is
				// widened back to 273 further down.
				if (tipo == java.sql.Types.INTEGER || tipo == java.sql.Types.DOUBLE || tipo == java.sql.Types.DATE || maxC > 1) {
					
					param.put(ComponentProperty.TAMANHO, "89");
					
				} else {
					
					param.put(ComponentProperty.TAMANHO, "273");
					
				}

				
				param.put(ComponentProperty.POSICAO_Y, String.valueOf(posicao));

				// Y advances per component only when the criteria is not mandatory.
				if ((c == 0 && !required) || (c != 0 && !required)) {
				
					posicao += DefaultComponentBottom;
					
				}

				if (cont == 1) {
					
					param.put(ComponentProperty.POSICAO_X, "10");
					
				}

				// The end component sits at x 150, with a small label at x 135 and 5 units lower,
				// showing the "LABEL.DATE_TO" resource text, or "a" when no resources exist.
				if (cont == 2) {

					param.put(ComponentProperty.POSICAO_X, "150");

					WFRComponent wfrC1 = null;
					
					try {
						
						wfrC1 = WFRComponent.getComponent(form, 'L');
						
					} catch (Exception e) {
						
						throw new WFRException(e);
						
					}
					
					wfrC1.setProperty(ComponentProperty.NOME, "ReportLabel" + c);
					wfrC1.setProperty(ComponentProperty.POSICAO_X, String.valueOf(135));
					wfrC1.setProperty(ComponentProperty.POSICAO_Y, String.valueOf(posicao + 5));					
					wfrC1.setProperty(ComponentProperty.DESCRICAO, (getSystem() != null && getSystem().getResources() != null) ? getSystem().getResources().getString("LABEL.DATE_TO") : "a");
					wfrC1.setProperty(ComponentProperty.ALTURA, "5");
					wfrC1.setProperty(ComponentProperty.TAMANHO, "5");
					
					form.addComponent(wfrC1, "01-Cadastro");


				}	
				
				// A field known to the system is cloned and its default cleared, leaving the
				// system's copy unchanged; an unknown field is created with the criteria's data
				// type.
				field = this.sys.getField(tFTDAField.getProperty("TableName"), tFTDAField.getProperty("SQLFieldName"));
				
				if (field == null) {
				
					dType = new WFRDataType(tipo, sys);
					
					field = new WFRField(sys, param.get(ComponentProperty.DESCRICAO), tFTDAField.getProperty("TableName"), tFTDAField.getProperty("SQLFieldName"), "", dType);
					
				} else {
					
					try {
						
						field = field.cloneObj();							
					
						field.setDefaultValueAsNull();						
						
					} catch (CloneNotSupportedException e1) {

						throw new WFRException(e1);
						
					}
					
				}

				if (field.getDataType() == null) {

					dType = new WFRDataType(tipo, sys);
					field.setDataType(dType);

				}

				// The criteria's SQL type overrides the one on the field, including cloned system
				// fields.
				try {

					field.getDataType().setSQLType(tipo, 0, 0, 0, sys);

				} catch (Exception e) {
					
					throw new WFRException(e);
					
				}
				
				// Components default to 'E' and become 'K' when a lookup matches and the type is
				// not a date.
				typeComponent = 'E';

				// Lookups match on a CriteriaName equal to the criteria name; among those with the
				// same DataViewName the last one wins, as the loop does not break.
				List<ReportObject> lookups2 = lookups.find(ro.getName(), "property.CriteriaName");

				ReportObject lookup = null;

				if (lookups2.size() > 0) {
					
					for (int a = 0; a < lookups2.size(); a++) {

						if (lookups2.get(a).getProperty("DataViewName").equals(tFTDAField.getProperty("DataViewName"))) {

							lookup = lookups2.get(a);

						}

					}					
					
				}

				String table = tFTDAField.getProperty("TableName");
				
				if (lookup != null && tipo != java.sql.Types.DATE) {

					typeComponent = 'K';

					param.put(ComponentProperty.ESTILO, "0");

					// Surrounding braces are removed from SqlText; non-empty SQL takes the
					// lookup's TableName, otherwise the table part of KeyField is used.
					String sqlLookUp = lookup.getProperty("SqlText");
					
					if (sqlLookUp.length() >= 2) {

						if (sqlLookUp.charAt(0) == '{') {

							sqlLookUp = sqlLookUp.substring(1);						

						}					
					
						if (sqlLookUp.charAt(sqlLookUp.length() - 1) == '}') {

							sqlLookUp = sqlLookUp.substring(0, sqlLookUp.length() - 1);						

						}

					}
					
					if (sqlLookUp.length() > 0) {
					
						table = lookup.getProperty("TableName");
						
					} else {									
						
						table = toSet(lookup.getProperty( "KeyField" ))[0];
						
					}
					
					param.put(ComponentProperty.TABELA, table);

					String campoChave = toSet(lookup.getProperty("KeyField")) [1];
					String campoLista = toSet(lookup.getProperty("ListField")) [1];
					
					// Example: KeyField "CUST.ID", ListField "CUST.NAME" and table "CUST" give
					// "SELECT \nID, \nNAME \nFROM CUST".
					String sql = "SELECT \n" + campoChave + ", \n" + campoLista + " \nFROM " + table;

					String where = "";
					
					// Each "#13#10"-separated parameter such as "STATE='Q.UF'" loses its quotes
					// and becomes "STATE = :UF"; several are joined with AND after one WHERE.
					if (lookup.getProperty("LookUpParams").length() > 0) {

						// split #13#10 da variável LookUpParams
						String params = lookup.getProperty("LookUpParams");

						if (params.length() >= 2) {

							if (params.charAt(0) == '{') {

								params = params.substring(1);						

							}					
						
							if (params.charAt(params.length() - 1) == '}') {

								params = params.substring(0, params.length() - 1);						

							}						
						
							if (params.length() > 0) {

								String [] lookups3 = params.split("#13#10");

								for (int i = 0; i < lookups3.length; i++) {

									String whereTemp = "";
								
									if (where.length() == 0) {
									
										whereTemp = " WHERE ";									
									
									} else {
									
										whereTemp = where + " AND ";
									
									}								
															
									String campo = "";
								
									String param1 = "";
								
									StringTokenizer strTok = new StringTokenizer(lookups3[i].replaceAll("'", ""), "=");
								
									String params0 = strTok.nextToken();
								
									campo = params0;									
								
									String params1 = strTok.nextToken();									
								
									StringTokenizer strTok2 = new StringTokenizer(params1, ".");
								
									strTok2.nextToken();
								
									param1 = strTok2.nextToken();
								
									whereTemp = whereTemp + campo + " = :" + param1;
								
									where = whereTemp;
								
								}							
							
							}

						}							
						
					}
					
					if (where.length() == 0) {
						
						where = "/*WHERE_NEW*/";
						
					} else {
						
						where = where + " /*WHERE_ADD*/";
						
					}

					sql += where;
					
					param.put(ComponentProperty.SQL, sql);
					param.put(ComponentProperty.CAMPO_CHAVE, campoChave);
					param.put(ComponentProperty.CAMPO_LISTA, campoLista);
					if (maxC == 1)
						param.put(ComponentProperty.TAMANHO, "273");
					
				}
				
				WFRComponent wfrC = null;
				
				try {

					wfrC = new WFRComponent(form, param, (char) typeComponent);
					
				} catch (Exception e) {
					
					throw new WFRException(e);
					
				}
				
				// The data field and table are set before findParameters() and createSQLMetaData()
				// are called on the component.
				wfrC.setDataFields(new WFRField[] { field });
				
				wfrC.setTables(new String[] { table });
								
				components.add(wfrC);

				wfrC.findParameters();
				wfrC.setRequired(required);
				wfrC.setProperty(ComponentProperty.MOSTRAR_TODOS, String.valueOf(getAll));
				wfrC.createSQLMetaData(db);
				
				form.addComponent(wfrC, "01-Cadastro");
					
				// The start component of a pair is grouped with its "_2" partner.
				if (cont == 1 && maxC > 1) {
					
					wfrC.setProperty(ComponentProperty.GROUP_WITH, "ReportComponent" + c + "_" + "2");
					
				}
				
				if (cont == 2) {

					wfrC.setProperty(ComponentProperty.REPORT_IGNORE, "true");					
					
				}					
				
				
			} // fim criteria

			// After each criteria Y grows by 38 + 15 + 25 = 78.
			posicao += DefaultComponentHeight
					  + DefaultComponentDistance
					  + 25 ;
			
		} // fim container

		components.trimToSize();
		
		// Form processing and dependency checks run once, after every component has been added.
		form.processForm();
		
		form.checkDependences();
		
	}

	public WFRSystem getSystem() {
		
		return sys;
		
	}
	
	public WFRForm getForm() {
		
		return form;
		
	}
	
	public int getFormReportCode() {
		
		return formCode;
		
	}
	
	public boolean isFormReport() {
		
		return formReport;
		
	}
	
	/**
	 * Tree node for one "object" block: params holds the key/value lines written directly inside
	 * it, and children holds the nested blocks in order.
	 */
	private class ReportObject {

		private HashMap<String, String> params = new HashMap<String, String>();

		private ArrayList<ReportObject> children = new ArrayList<ReportObject>();

		private String name = "";

		private String type = "";

		public ReportObject(String rb) {

			Document d = convertToXML(rb);

			Element e = d.getDocumentElement();

			processElement(e);
			
		}

		public ReportObject(Element e) {

			processElement(e);

		}

		public String getName() {

			return name;

		}

		public String getType() {

			return type;

		}

		/**
		 * Only the first child text node is read as properties, so only the lines before the first
		 * nested object count.
		 */
		private void processElement(Element e) {

			NodeList filhos;
			
			if (e.getFirstChild() != null) {

				if (e.getFirstChild().getNodeValue() != null) {

					processParams(e.getFirstChild().getNodeValue());

				}

			}

			filhos = e.getChildNodes();

			int tam = filhos.getLength();

			for (int i = 0; i < tam; i++) {

				Node n = filhos.item(i);

				if (n instanceof Element) {

					children.add(new ReportObject((Element) n));

				}

			}

			children.trimToSize();

		}
		
		/**
		 * Joins continued values: " c+c" plus following spaces is removed, so "'abc' c+c  'def'"
		 * becomes "'abc''def'" and then, once "''" is dropped, "'abcdef'". List blocks are then
		 * folded onto one line; e.g. "K = (\n'a=b'\n'c'\n)\n" becomes "K  = 'ac:cb';'c';\n", which
		 * convertDictionary splits later. Each loop stops after 1001 rounds.
		 */
		private String normalizeParams(String paramsText) {
			
			int a = 0;
			
			int pos = paramsText.indexOf(" c+c");
			
			int amoutFindCplusc = 0;			
			
			while (pos != -1) {
				
				int posFim = pos + 4;	
				
				amoutFindCplusc++;
				
				int indexLastChar  = paramsText.length() - 1;

				for (a = posFim; a < paramsText.length(); a++) {
					
					char c = paramsText.charAt(a);
					
					if (c != 32) {
						
						indexLastChar  = a;
						
						break;
						
					}
					
				}				
				
				paramsText = paramsText.substring(0, pos) + paramsText.substring(indexLastChar);				

				pos = paramsText.indexOf(" c+c");	
				
				if (amoutFindCplusc > 1000) {
					
					break;
					
				}				
				
			}

			paramsText = paramsText.replaceAll("''", "");						
			
			String open = "= (\n";
			
			String close = ")\n";
			
			int posO = paramsText.indexOf(open);
			
			int posC = 0;
			
			int amountFindOpen = 0;
			
			while (posO != -1) {
				
				amountFindOpen++;
				
				posC = paramsText.indexOf(close, posO);
				
				String miolo = paramsText.substring(posO + 4, posC);
				
				miolo = miolo.replaceAll("\n", ";");
				miolo = miolo.replaceAll("=", "c:c");
				
				paramsText = paramsText.substring(0, posO) + " = " + miolo + paramsText.substring(posC + 1);
				
				posO = paramsText.indexOf(open);

				if (amountFindOpen > 1000) {
					
					break;
					
				}				
				
			}			
			
			return paramsText;
			
		}

		/**
		 * The first line without "=" sets name and type, e.g. "repGeradorRelatorio: TppReport", or
		 * only the type when it has no colon; later lines without "=" are skipped. A key/value
		 * line is split at its first "=", one quote is stripped from each end of the value, and a
		 * repeated key keeps its last value.
		 */
		private void processParams(String paramsText) {

			// normalizar
			paramsText = normalizeParams(paramsText);

			StringTokenizer strTok = new StringTokenizer(paramsText.trim(), "\n");

			String token;

			String key;

			String value;

			int tokCount = -1;

			while (strTok.hasMoreTokens()) {

				tokCount++;

				token = strTok.nextToken().trim();													

				if (token.indexOf("=") == -1) {

					if (tokCount == 0) {

						if (token.indexOf(":") != -1) {

							StringTokenizer szstk = new StringTokenizer(token, ":");

							name = szstk.nextToken().trim();

							String aux = "";

							if (szstk.hasMoreTokens()) {

								aux = szstk.nextToken().trim();

							}															
							
							type = aux;													

						} else {

							type = token.trim();

						}

					}											

					continue;

				}

				int pos = token.indexOf("=");

				key = token.substring(0, pos).trim();

				value = token.substring(token.indexOf("=") + 1).trim();

				if (!(value.length() <= 0 || value.charAt(0) != '\'')) {

					value = value.substring(1, value.length());					

				}
					
				if (!(value.length() <= 0 || value.charAt(value.length() - 1) != '\'')) {

					value = value.substring(0, value.length() - 1);					

				}				
				
				params.put(key, value);

			}
			
		}

		/**
		 * Escapes angle brackets, then turns "object " into an opening tag and "end\r" into a
		 * closing tag, so each block header stays as text inside its element. A trailing "+"
		 * before a line break becomes "c+c" for normalizeParams. Blank input becomes an empty
		 * element, and a parse error is logged and yields null.
		 */
		private Document convertToXML(String p) {

			String xml = p.replaceAll("<", "&lt;");
			xml = xml.replaceAll(">", "&gt;");
			xml = xml.replaceAll("object ", "<object>");
			xml = xml.replaceAll("end\r", "</object>\r");
			xml = xml.replaceAll("\\+\r\n", "c+c");
			xml = xml.replaceAll("\\+\n", "c+c");

						
			if (xml.trim().length() == 0) {

				xml = "<object></object>";

			}

			Document doc = null;

			try {

				// Step 1: create a DocumentBuilderFactory
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				// Step 2: create a DocumentBuilder
				DocumentBuilder db = null;

				db = dbf.newDocumentBuilder();

				// Step 3: parse the input file to get a Document object
				doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			} catch (Exception e) {

				logger.error("SYSTEM", sys.getCode(), e);

			}

			return doc;

		}

		/**
		 * Missing properties read as "", so callers compare values without null checks.
		 */
		public String getProperty(String name) {

			String value = params.get(name);

			if (value == null) {

				value = "";

			}

			return value;

		}

		/**
		 * Collects every node, in pre-order, whose "type", "name" or "property.X" matches
		 * case-insensitively; a missing property counts as "" here.
		 */
		public List<ReportObject> find(String value, String field) {

			ArrayList<ReportObject> list = new ArrayList<ReportObject>();			

			if (field.compareTo("type") == 0 && type.compareToIgnoreCase(value) == 0) {				

				list.add(this);

			}

			if (field.compareTo("name") == 0 && name.compareToIgnoreCase(value) == 0) {

				list.add(this);

			}

			if (field.startsWith("property.")) {
				
				String propertyName = field.substring(field.indexOf(".") + 1);
				
				String property = getProperty(propertyName);

				if (property != null && property.compareToIgnoreCase(value) == 0) {

					list.add(this);
					
				}

			}

			int tam = children.size();
			
			for (int i = 0; i < tam; i++) {

				list.addAll(children.get(i).find(value, field));				

			}

			list.trimToSize();			

			return list;

		}

		/**
		 * Returns this node or the first match in pre-order, or null; unlike find, a missing
		 * property never matches.
		 */
		public ReportObject findFirst(String value, String field) {

			ReportObject r = null;

			if (field.compareTo("type") == 0 && type.compareToIgnoreCase(value) == 0) {

				r = this;

			}

			if (field.compareTo("name") == 0 && name.compareToIgnoreCase(value) == 0) {

				r = this;
				
			}

			if (field.startsWith("property.")) {

				String propertyName = field.substring(field.indexOf(".") + 1);				

				String property = params.get(propertyName);

				if (property != null && property.compareToIgnoreCase(value) == 0) {

					r = this;
					
				}

			}

			if (r == null) {
				
				for (int i = 0; i < children.size(); i++) {

					r = children.get(i).findFirst(value, field);

					if (r != null) {

						return r;

					}

				}				
				
			}

			return r;

		}

	}	
	
	private class DataView {
		
		/**
		 * Offset of the DataView declaration, used to attach each criteria to the nearest DataView
		 * before it.
		 */
		int pos = 0;
		
		String name = "";
		
	}
	
	public String getCmd() {
		
		return WFRConfig.reportsExecutable();
		
	}

	public String getExe() {
		
		return "WFRReports.exe";
		
	}	
	
	public String getServerConfiguration() {

		return "Servidor7";

	}
	
	protected void setName(String name) {
        this.name = name;        
    }   
        
    /**
     * The file reference becomes "DBREPORT=" plus the id; run() uses it as the rtm path unless an
     * rtm file exists in the system's reports folder.
     */
    protected void setId(String id) {
        this.id = id;
        
        this.file = "DBREPORT=" + this.id;
    }            

    protected String checkDir(String dir) {
    	
        return Functions.adjustReportDir(dir);
        
    }
    
    /**
     * The file of the given data is used when data is present, otherwise the system's file.
     */
    private WFREFile getWFREFile(WFRData data) {
    
    	return data != null ? data.getFile() : sys.getFile();    	
    	
    }
    
    /*Metodo criado para retornar o diretorio correto dos relatorios*/
    protected String getReportsDir() {
    	
    	// Same folder in which run() looks for "report.data".
    	return WFRConfig.reportsDir() + "/bridge/" + sys.getCode() + "/" + getID() + "/";  
    	
    }
    
    public boolean hasBridge() {
    	
    	return Functions.reportHasBridge(sys, getID());
    	
    }
    
    /**
     * Returns the GUID that names the output file, generated dir + id + "." + ext; failures
     * surface as WFRReportException.
     */
    public String run(WFRData data, String userId, String password, String session, String ext, String ip, String user, boolean showScriptRunError, ReportSubconnectionData subConnectionData) throws Exception {
    
    	File file = new File(WFRConfig.reportsDir() + "/bridge/" + sys.getCode() + "/" + getID() + "/report.data");
    	
    	// tem bridge
    	if (file.exists()) {
    		
    		// The bridge is read once, with lines rejoined by the platform separator, built
    		// through WFRReportFactory and given this report's id.
    		if (bridge == null) {
    	
	    		FileReader fileReader = null;
	    		
	    		BufferedReader buff = null;
	    		
	    		try {
		    		
	    			fileReader = new FileReader(file);
		    		buff = new BufferedReader(fileReader);		    		
		
		            String currentLine;
		
		            StringBuffer bridgeContent = new StringBuffer();
		
		            while ((currentLine = buff.readLine()) != null) {
		            	
		                bridgeContent.append(currentLine);
		                bridgeContent.append(System.getProperty("line.separator"));
		                
		            }
		    		
		    		bridge = WFRReportFactory.getInstance(getSystem(), bridgeContent);
		    		
		    		bridge.setId(getID());
		    		
	    		} finally {

	    			if (fileReader != null) {
	    				
	    				fileReader.close();
	    				
	    			}
	    			
	    			if (buff != null) {
	    				
	    				buff.close();
	    				
	    			}
	    			
	    		}
	    		
    		}
    		
    		return bridge.run(data, userId, password, session, ext, ip, user, showScriptRunError, subConnectionData);
    		
    	}
    	
    	String id = new RandomGUID().toString();
    	
    	String output = id + "." + ext;
    	
    	String params = "";

    	String cmd = checkDir(getCmd());
    	
    	String generated = WFRConfig.reportsGeneratedDir();
        
        String saida = generated + output;
        
        String dbFile = checkDir(getWFREFile(data).getFolder() + getWFREFile(data).getFile());
        
        String rtmFile = checkDir( getFile() );        
        
        // An "<id>.rtm" file in the system's reports folder replaces the path from getFile().
        if( Functions.exists( WFRConfig.dir() + File.separatorChar + getFilesRTMFolder() + File.separatorChar + getFilenameRTM() ) ){
        	
        	rtmFile = checkDir( WFRConfig.dir() + File.separatorChar + getFilesRTMFolder() + File.separatorChar + getFilenameRTM() );
        	
        }
        
        String additionalParams = "";
        
    	// Locale, translation table and DevelopmentMode arguments are only added when the
    	// translations file exists.
    	if (Functions.exists(sys.getApplicationResources().getTranslationsFilePath())) {
    		
    		if (showScriptRunError) additionalParams += " \"DevelopmentMode=1\"";
    		
    		additionalParams += " \"Locale=" + sys.getResources().getLocale().toString() + "\"";
    		
    		additionalParams += " \"TranslationTable=" + checkDir(sys.getApplicationResources().getTranslationsFilePath()) + "\"";
    		
    	}
    	
    	String scs = null;

    	// Sub-connections come from the system unless data, subConnectionData and the
    	// "UsarDaMemoria" advanced property are all present and true.
    	if (data == null || subConnectionData == null || !Functions.stringToBoolean(data.getSystem().getAdvancedProperty("Relatorio:ConexaoAdicional:UsarDaMemoria"))) {

    		scs = sys.getSubConnectionsList();	    		
    		
    	} else {
    		
    		scs = subConnectionData.getDownloadURL();
    		
    	}
    	
		String cmdLine = cmd + " \"" + rtmFile + "\" \"" + saida + "\"  \"" + userId + "\" \"" + password + "\" \"DB=" + dbFile + "\" SessionID=" + session + " Type=" + ext + " \"RTMHash=" + getHash() + "\" Wait=0 \"SubConnections=" + scs + "\"" + additionalParams;
		
		// a senha nao vai para o log
		logger.info(ip, user, "Abrindo relatório", cmdLine.replace("\"" + password + "\"", "\"****\""));
		
    	String exitCode = Functions.execCommandAsList(cmdLine);    	

    	// The generator signals failure with an "ERROR=" prefix, or with an .err file next to the
    	// output, e.g. "abc.pdf" becomes "abc.err".
    	if (exitCode.startsWith("ERROR=")) {
    		
    		throw new WFRReportException(ExceptionMessage.ERROR_REPORT_GENERATOR_FAILED, exitCode);
    		
    	}

    	String fileErr = saida.replace("." + ext, ".err");

    	file = new File(fileErr);

    	if (file.exists()) {

    		throw new WFRReportException(ExceptionMessage.ERROR_REPORT_GENERATOR_FAILED, Functions.getFileContent(fileErr).toString().trim());

    	}    	    	
    	
    	return id;

    }
    
    public String run(WFRData data, String userId, String password, String session, String ext, String ip, String user, boolean showScriptRunError) throws Exception {
    
    	return run(data, userId, password, session, ext, ip, user, showScriptRunError, null);    	
    	
    }   
    
	/**
	 * For example "reports/system_" plus the lower-cased real code of the system.
	 */
	public String getFilesRTMFolder(  ) {
		
		return "reports" + File.separatorChar + "system_" + getSystem().getRealCode().toLowerCase() ;
		
	}   	
    
	public String getFilenameRTM(  ){
		
		return getID() + ".rtm";
				
	}
	
	public boolean hasLocalReport() {

		return localReportSupport;
		
	}	
	
	/**
	 * Only a loaded bridge can make this true.
	 */
	public boolean needsConnection() {

		return bridge != null && bridge.needsConnection();
				
	}	
	
	public boolean canDesign() {
		
		return false;
		
	}

	public int getHash() {

		return hash;

	}
	
	public ReportType getType() {
		
		return type;
		
	}
	
}

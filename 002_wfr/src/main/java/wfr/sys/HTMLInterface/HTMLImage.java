/*
 * Renders a form's image component as HTML and as client-side JavaScript. The image comes from one
 * of three sources: the record's database fields (stored bytes or a file name), a digital-capture
 * field, or a fixed URL or gallery image. The constructor fixes imageType and a base url once.
 * designJsObject, innerHTML and getGridShowValue then combine that state with the current row of
 * rs to emit script calls. hasImage and getMD5 read rs, so they reflect only the row rs currently
 * points at, and writes through setValue are refused.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRImage;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * O componente HTMLImage.
 */
public class HTMLImage extends HTMLElement{
	private static final long serialVersionUID = 8954918532626266408L;
	private Logger logger = Logger.getLogger(getClass());
	/**
	 * O tipo de imagem de banco de dados.
	 */
	public static final int DATABASE_IMAGE = 1;

	/**
	 * O tipo de imagem de captura digital.
	 */
	public static final int DIGITAL_CAPTURE_IMAGE = 2;
	
	/**
	 * O tipo de imagem obtida de uma URL.
	 */
	public static final int URL_IMAGE = 3;

	/**
	 * O tipo de imagem.
	 */
	private int imageType = DATABASE_IMAGE;
	
	/**
	 * A url para exibir a imagem.
	 */
	private String url;

	/**
	 * Read once in the constructor from the Grade:OtimizarComponentes advanced property; when
	 * true, grid cells call the column component's clickCmd directly instead of building the
	 * command through getGridClickCommand.
	 */
	private boolean optmizeGridComponents;
		
	/**
	 * Cria o modelo.
	 * @param htmli
	 * @param data
	 * @param sys
	 * @param component
	 * @param rs
	 * @param out
	 * @throws Exception
	 */
	public HTMLImage(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
		
		optmizeGridComponents = Functions.stringToBoolean(sys.getAdvancedProperty("Grade:OtimizarComponentes"));
		
		// Set before the branches so a component bound to a field keeps it; the URL branch and the
		// no-source branch clear it.
		dBAware = true;

		if (component != null) {
			// A bound field takes priority over the URL and IMAGEM properties; the stream action
			// is addressed by system, form, component and the field list from getValue, so fields
			// A and B give componentValue=A;B.
			if (getField().length() > 0) {
				url = "openimagestream.do?sys="
						+ component.getForm().getSystem().getCode()
						+ "&formID="
						+ component.getForm().getCodeStr()
						+ "&componentID="
						+ component.getCodeStr()
						+ "&componentValue="
						+ getValue()
						+ "&crip="
						+ component
								.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO);

				// An empty CAMPO_COD_IMP_DIGITAL property (after trimming) means a plain database
				// image; any other value marks a digital capture image.
				imageType = component.getProperty(
						ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim()
						.length() == 0 ? DATABASE_IMAGE : DIGITAL_CAPTURE_IMAGE;
			}else if(component.getProperty(ComponentProperty.URL).length() > 0 || component.getProperty(ComponentProperty.IMAGEM).length() > 0) {
				// URL takes priority, and IMAGEM is used only when URL is empty.
				url = component.getProperty(ComponentProperty.URL);
				
				if(url.length() == 0) {
					url = component.getProperty(ComponentProperty.IMAGEM);
				}
								
				dBAware = false;
				imageType = URL_IMAGE;
				
				// A value wrapped in braces is treated as a gallery key and served through the
				// gallery action with its braces percent-encoded, so {abc} becomes guid=%7babc%7d.
				if(url.startsWith("{") && url.endsWith("}")) {
					url = "openImageStreamFromGalery.do?sys=" + sys.getCode()
							   + "&formID=" + component.getForm().getCodeStr()
							   + "&guid=" + url.replace("{", "%7b").replace("}", "%7d");
				}
			}else {
				// With neither a field nor an image source, url stays null and imageType keeps its
				// DATABASE_IMAGE default.
				dBAware = false;
			}
		}
	}
	
	/**
	 * Image values are never written through this element; both setValue overloads report false.
	 */
	@Override
	public boolean setValue(String field, String value) throws Exception {
		return false;
	}
	
	@Override
	public boolean setValue(String value) throws Exception {
		return false;
	}
	/**
	 * Retorna a imagem obtida do WFRImage.
	 * 
	 * @param image
	 *            A imagem.
	 * @return A url da imagem.
	 */
	public String getImage(WFRImage image) {
		return image.getMainImage();
	}
	
	/**
	 * Passa todos os parâmetros para as configurações design de imagens
	 * @param imagem
	 * @param link
	 * @param alter
	 * @return
	 */
	public String design(WFRImage imagem, String link, String alter){
		return design(getImage(imagem), link, alter);
	}
	
	/**
	 * Configura o formato padrão de exibição de uma imagem HTML
	 * @param srcImage
	 * @param link
	 * @param alter
	 * @return
	 */
	public String design(String srcImage, String link, String alter){
		// Passing 0 for width and height means no size attributes are emitted.
		return design(srcImage, link, alter, 0, 0);
	}
	
	/**
	 * Configura um formato para exibição de uma imagem HTML
	 * @param srcImage
	 * @param link
	 * @param alter
	 * @param width
	 * @param height
	 * @return
	 */
	public String design(String srcImage, String link, String alter, int width, int height){
		String beginLink = "";
		String endLink = "";
		
		// An empty link produces a bare img tag; otherwise the tag is wrapped in an anchor.
		if(link.length()>0){
			beginLink = "<a href=\"" + link + "\">";
			endLink = "</a>";
		}
		
		StringBuilder sbSize = new StringBuilder();
		// Only positive sizes are written, so 0 or a negative value leaves the attribute out.
		if(width>0)
			sbSize.append(" width=\"" + width + "\" ");
		if(height>0)
			sbSize.append(" height=\"" + height + "\" ");
		
		// alter fills both the alt and the title attribute.
		return beginLink + "<img src=\"" + srcImage + "\" border=\"0\" "
				+ "alt=\"" + alter + "\" title=\"" + alter + "\"" + sbSize.toString() + ">" + endLink;
	}
	
	/**
	 * Ativa a exibição de uma imagem no padrão HTML configurando seu
	 * comportamento nos eventos onMouse
	 * 
	 * @param srcImage
	 * @param link
	 * @param alter
	 * @param width
	 * @param height
	 * @param overImage
	 * @param outImage
	 * @return
	 */
	public String design(String srcImage, String link, String alter, int width, int height, String overImage, String outImage){
		String beginLink = "";
		String endLink = "";
		
		if(link.length()>0){
			beginLink = "<a href=\"" + link + "\">";
			endLink = "</a>";
		}
		
		StringBuilder sbSize = new StringBuilder();
		if(width>0)
			sbSize.append(" width=\"" + width + "\" ");
		if(height>0)
			sbSize.append(" height=\"" + height + "\" ");
				
		// Same markup as the five-argument design, plus onMouseOver and onMouseOut handlers taken
		// verbatim from overImage and outImage.
		return beginLink + "<img src=\"" + srcImage + "\" border=\"0\" " +
				"alt=\"" + alter + "\" title=\"" + alter + "\"" + sbSize.toString() + 
				" onMouseOver=\"" + overImage + "\" onMouseOut=\"" + outImage + "\">" + endLink;
	}

	@Override
	public String getValue() {
		// Joins the component's field names, not their data, with semicolons; fields FOTO and MINI
		// give FOTO;MINI, and with no component or no fields the result is empty.
		String valor = "";
		
		if (component != null) {
			for (String campo : component.getFields()) {
				valor = valor.length() > 0 ? valor.concat(";").concat(campo) : campo;
			}
		}
		
		return valor;
	}	
	
	@Override
	public String getGridShowValue(HTMLElement componente, int rowNumber, int cidx) {
		String ret = "";
		
		try {
			// Without an image the cell gets a placeholder icon with empty size and code arguments
			// and a trailing true that only this path passes.
			if(component != null &&
				hasImage()){
				// Local copy, so the per-row URL built below never overwrites the url field set by
				// the constructor.
				String url = this.url;
				
				// Database and capture images need a per-row URL; URL images reuse the
				// constructor's url unchanged.
				if(imageType != URL_IMAGE){
					String pks = new Criteria(component.getForm().getPrimaryKeys(), rs).toString();
					
					// A cached result set is addressed by rowNumber; otherwise the row is located
					// through the primary key criteria built from the current row.
					if (((CachedResultSet) rs).isCached())
						url = "openimagestream.do?sys=" + component.getForm().getSystem().getCode()
								+ "&formID=" + component.getForm().getCodeStr()
								+ "&componentID=" + component.getCodeStr()
								+ "&componentValue=" + getValue()
								+ "&crip=" + component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO)
								+ "&rowNumber=" + rowNumber;
					else
						url = "openkeyimagestream.do?sys=" + sys.getCode()
							+ "&formID=" + component.getForm().getCode() 
							+ "&componentValue=" + getValue()
							+ "&keyValue=" + pks;
				}
				
				// Clearing onClick before processEvents keeps handlers gathered in a previous call
				// out of this cell.
				onClick.clear();
				
				processEvents();
				
				String commandCall;
				if (optmizeGridComponents) {
					commandCall = "d.c_" + componente.getComponent().getCode() + ".clickCmd(" + component.getCode() + ", " + rowNumber + ", " + cidx + ")";
				}
				else {
					commandCall = getGridClickCommand(componente, rowNumber, cidx); 
				}
				// Builds the text of a gridImage call from the url, width, height, the JSON
				// properties carrying the click command, and the column component's code.
				ret = "gridImage(" 
										   + "'" + url + "', " 
					                       + getWidth() + ", " 
					                       + getHeight() + ", "
					                       + getGridJSONProperties(commandCall) + ", "
		                                   + componente.getComponent().getCode()
					          + ")";
			}else{
				ret = "gridImage('skins/resources/images/image.png', '', '', " + getGridJSONProperties("") + ", '', true)";
			}
		}catch(Exception e){
			logger.error(htmli.getUser(), sys.getCode(), e);
		}

		return ret;
	}
	
	protected String getGridJSONProperties(String command) {
		// A null or blank command falls back to the inherited no-argument properties, so only
		// cells with a click command get onclick and a hint.
		if (command != null && command.trim().length() > 0) {
			String hint = component.getProperty(ComponentProperty.DICA);

			if (hint != null && hint.length() > 0) {
				// The hint is translated with the form's application resources before being
				// escaped for a single-quoted JS string.
				hint = Functions.translate(hint, component.getForm(), sys.getApplicationResources());
			}

			StringBuilder prop = new StringBuilder();

			prop.append("{");
			prop.append("enabled: ").append(isEnabled()).append(", ");
			prop.append("readonly: ").append(isReadOnly()).append(", ");
			// The command goes inside double quotes as given, so it must not itself contain a
			// double quote.
			prop.append("onclick: ").append("\"").append(command).append("\"").append(", ");
			prop.append("hint: '").append(Functions.stringToJs(hint)).append("'");
			prop.append("}");

			return prop.toString();
		}
		else {
			return getGridJSONProperties();
		}
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder sb = new StringBuilder();
		
		// The constructor call is named after the runtime class, so a subclass gets its own JS
		// class with the same arguments.
		sb.append("d.c_").append(component.getCode()).append(" = new ").append(getClass().getSimpleName()).append("(");
		sb.append("'").append(component.getForm().getSystem().getCode()).append("', ");
		sb.append(component.getForm().getCode()).append(", ");
		sb.append(component.getCode()).append(", ");

		// When ESTILO_CSS has any non-whitespace content, position and size are passed as null and
		// layout is left to the style; an empty or whitespace-only style passes X, Y, width and
		// height.
		if (component.getProperty(ComponentProperty.ESTILO_CSS).replaceAll("\\s+", "").isEmpty()) {
			sb.append(getX()).append(", ");
			sb.append(getY()).append(", ");
			sb.append(getWidth()).append(", ");
			sb.append(getHeight()).append(", ");
			sb.append("'");			
		}
		else {
			sb.append("null").append(", ");
			sb.append("null").append(", ");
			sb.append("null").append(", ");
			sb.append("null").append(", ");
			sb.append("'");
		}
		sb.append(Functions.stringToJs(getDescription())).append("', ");
		sb.append("'");
		// url is written as it stands; for a component with neither a field nor a source it is
		// null, and StringBuilder prints that as the text null.
		sb.append(url).append("', ");
		sb.append(imageType).append(", ");
		sb.append(component.getPropertyAsBool(ComponentProperty.CRIPTOGRAFADO)).append(", ");
		sb.append(component.getPropertyAsBool(ComponentProperty.LENTE_AUMENTO, false));

		sb.append(");");

		out.println(sb);		
		out.println("d.c_" + component.getCode() + ".hasImage = " + hasImage() + ";");
		// staticImage repeats the constructor's URL-or-IMAGEM test, so it is true even for a
		// field-bound component that also sets one of those properties.
		out.println("d.c_" + component.getCode() + ".staticImage = " + (component.getProperty(ComponentProperty.URL).length() > 0 || component.getProperty(ComponentProperty.IMAGEM).length() > 0) + ";");
		
		out.println("d.c_" + component.getCode() + ".viewMode = '" + component.getProperty(ComponentProperty.EXIBICAO) + "';");
		
		// The permission description is emitted only when the interface is opened in PERMISSION
		// access mode.
		if (htmli.getAccess() == AccessType.PERMISSION) {
			out.println("d.c_" + component.getCode() + ".permissionDescription = '" + Functions.stringToJs(component.getDescription()) +"';");
		}		
		
		out.println("d.c_" + component.getCode() + ".exhibitionType = " + component.getPropertyAsInt(ComponentProperty.TIPO_EXIBICAO) +";");
		
		out.println("d.c_" + component.getCode() + ".zoomWidth = " + component.getPropertyAsInt(ComponentProperty.LARGURA_ZOOM) +";");
		out.println("d.c_" + component.getCode() + ".zoomHeight = " + component.getPropertyAsInt(ComponentProperty.ALTURA_ZOOM) +";");
		
		// md5 is empty for URL images, for components that are not database-bound, and when
		// hasImage is false.
		out.println("d.c_" + component.getCode() + ".md5 = '" + getMD5() + "';");
	}	
	
	private String getMD5() throws Exception {
		if (component.isDBAware() && imageType != URL_IMAGE && hasImage()) {
			// Binary columns hash the stored bytes. Text columns are read as a file name under
			// WFRConfig.filesDir(): the file's contents are hashed if it exists, otherwise the
			// text itself.
			if (WFRData.isBinary(rs, component.getField()))
				return Functions.MD5AsString(rs.getBytes(component.getField()));
			else {
				final File file = new File(WFRConfig.filesDir() 
						+ File.separator + rs.getString(component.getField()));
		
				if (file.exists()) {
					return Functions.MD5AsString(Functions.getBytesFromFile(file
							.getAbsolutePath()));
				} else {
					return Functions.MD5AsString(rs.getString(component
							.getField()));
				}
			}
		}
		
		return "";
	}
	
	@Override
	public void innerHTML(WFRPrintWriter pw, String id) throws Exception {
		// A URL image's source does not depend on the record, so only database-backed images get a
		// refresh call carrying the presence flag, the target id and the MD5.
		if (imageType != URL_IMAGE)
			out.println("d.c_" + component.getCode() + ".refresh("+ hasImage() + ", '" + id + "', '" + getMD5() + "');");		
	}
	
	/**
	 * Informa se o componente possui uma imagem.
	 * @return TRUE se possuir uma imagem, FALSE caso o contrário.
	 * @throws Exception Se ocorrer algum erro.
	 */
	private boolean hasImage() throws Exception {
		// Binary fields can only set imageFound to true. A text field reassigns it, so a later text field
		// overrides earlier results. Stream errors are logged and count as no image. With no data
		// the result is false.
		if(component.isDBAware() && imageType != URL_IMAGE){
			boolean imageFound = false;
			
			if (this.data.hasData(rs)) {
				for (String fd : component.getFields()) {
					if (WFRData.isBinary(rs, fd)) {
						InputStream is = null;
						
						try {
							is = rs.getBinaryStream(fd);
						} catch (Exception e) {
							logger.error(htmli.getUser(), sys.getCode(), e);
						}
						
						if (is != null)
							imageFound = true;
					}else{
						imageFound = rs.getString(fd) == null || rs.getString(fd).trim().length() == 0 ? false : true;
					}
				}
			}
			
			return imageFound;
		}else
			return url != null && !url.isEmpty();
	}

	@Override
	public String getShowValue() {
		// The display text is the fixed label Binário for both current and old values, never the
		// stored data.
		return "Binário";
	}
	
	@Override
	public String getOldShowValue() {
		return "Binário";
	}
	
}

/*
 * Repairs problems found by a system check: it changes the admin password in admin.xml, adds or
 * updates a parameter in config.xml, changes a password in tomcat-users.xml, or updates the
 * "master" user's password in the database. The constructor parses the XML files once into
 * documents that the helpers edit in memory. After a successful edit, a helper rewrites the whole
 * file pretty-printed. Helpers catch their own exceptions, keep the last one in operationException
 * and return false. execute picks a helper from the "section" parameter and reports a JSON object
 * with "success" and, on failure, "details".
 */
package wfr.web.actions;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;
import wfr.web.Action;

/**
 * Action responsável por realizar diferentes ações de correção de problemas encontrados na checagem do sistema, incluindo alteração de senha
 * de usuário administrador e modificação de parâmetros de configuração.
 * 
 */
public class SystemCheckFixAction extends Action {

	private static final long serialVersionUID = -7149836314111298433L;
	/**
	 * The configuration directory from WFRConfig; the Tomcat directory is derived from its parent.
	 */
	private Path configDir = null;
	private Path tomcatConfigDir = null;
	/**
	 * Stays null when admin.xml does not exist; the same holds for the other file fields.
	 */
	private File adminXmlFile = null;
	private Document adminXmlDoc = null;
	private File configXmlFile = null;
	private Document configXmlDoc = null;
	private File tomcatUsersXmlFile = null;
	private Document tomcatUsersXmlDoc = null;
	/**
	 * Last exception caught by a helper; execute resets it so details never carry over from an
	 * earlier request.
	 */
	private Exception operationException = null;

	public SystemCheckFixAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws Exception {
		super(request, response, sc);

		this.configDir = Paths.get(WFRConfig.configDir());
		// The Tomcat directory is a sibling of the config directory, so a config dir of
		// /opt/app/config gives /opt/app/tomcat/conf.
		this.tomcatConfigDir = this.configDir.getParent().resolve("tomcat").resolve("conf");

		// carrega XMLs
		SAXBuilder builder = new SAXBuilder();
		// não resolve entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both external-entity features are turned off, so entity references in these files are
		// not expanded from outside sources while parsing.
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// admin.xml
		this.adminXmlFile = new File(this.configDir.resolve("admin.xml").toString());
		// A missing file leaves its document null, so the matching helper fails inside its try
		// block and returns false instead of throwing.
		if (this.adminXmlFile.exists()) {
			this.adminXmlDoc = builder.build(this.adminXmlFile);
		} else {
			this.adminXmlFile = null;
		}

		// config.xml
		this.configXmlFile = new File(this.configDir.resolve("config.xml").toString());
		if (this.configXmlFile.exists()) {
			this.configXmlDoc = builder.build(this.configXmlFile);
		} else {
			this.configXmlFile = null;
		}

		// tomcat-users.xml
		this.tomcatUsersXmlFile = new File(this.tomcatConfigDir.resolve("tomcat-users.xml").toString());
		if (this.tomcatUsersXmlFile.exists()) {
			this.tomcatUsersXmlDoc = builder.build(this.tomcatUsersXmlFile);
		} else {
			this.tomcatUsersXmlFile = null;
		}
	}

	@Override
	protected void beforeExecute() throws Exception {
		// usuario autenticado
		this.requiresAuthentication = true;
		// usuario do gerenciador
		this.requiresManagerUser = true;
		// não acessível externamente
		this.allowsExternalAccess = false;
		// não armazena cache
		this.isCacheable = false;
		// não escreve direto no HTML
		this.isInnerPrintWriter = false;
		// tipo de saída
		this.outputType = 0;
		super.beforeExecute();
	}

	/**
	 * Searches the "item" elements under the root's first child for one whose trimmed "item-name"
	 * is "senha", ignoring case, and sets its "item-param" text.
	 */
	protected Boolean changeAdminPassword(String password) {
		try {
			Boolean success = false;
			// Assumes the root has at least one child; if it has none, the exception is caught
			// below and reported as a failure.
			List passwordList = ((Element) this.adminXmlDoc.getRootElement().getChildren().get(0)).getChildren("item");

			for (Element passwordElement : (List<Element>) passwordList) {

				if (passwordElement.getChild("item-name").getTextTrim().equalsIgnoreCase("senha")) {
					passwordElement.getChild("item-param").setText(password);
					success = true;
					break;
				}
			}

			// The file is rewritten only when a matching item was found; otherwise the method
			// returns false with no exception, so the JSON has no details.
			if (success) {
				XMLOutputter outputter = new XMLOutputter();
				outputter.setFormat(Format.getPrettyFormat());
				// atualiza XML
				try (FileWriter writer = new FileWriter(this.adminXmlFile)) {
					outputter.output(this.adminXmlDoc, writer);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.operationException = e;
		}

		return false;
	}

	/**
	 * Adds or updates a value: it matches groups by "group-name" and items by "item-name", both
	 * trimmed and case-insensitive. The break leaves only the item loop, so every group with the
	 * same name is visited.
	 */
	protected Boolean changeConfigParam(String group, String param, String value) {
		try {
			Boolean success = false;
			Element groupElement = null;
			Element itemElement = null;
			List groupList = this.configXmlDoc.getRootElement().getChildren();

			for (Element groupE : (List<Element>) groupList) {

				if (groupE.getChild("group-name").getTextTrim().equalsIgnoreCase(group)) {
					groupElement = groupE;
					List itemList = groupE.getChildren("item");

					for (Element itemE : (List<Element>) itemList) {

						if (itemE.getChild("item-name").getTextTrim().equalsIgnoreCase(param)) {
							itemElement = itemE;
							// substitui valor
							itemE.getChild("item-param").setText(value);
							success = true;
							break;
						}
					}
				}
			}

			// With no match, the code creates what is missing: if group "db" exists but lacks
			// param "x", only a new item with name and value is appended to that group.
			if (!success) {
				// cria grupo, caso não exista
				if (groupElement == null) {
					groupElement = new Element("group");
					groupElement.addContent(new Element("group-name").setText(group));
					this.configXmlDoc.getRootElement().addContent(groupElement);
				}

				// cria configuração, caso não exista
				if (itemElement == null) {
					itemElement = new Element("item");
					itemElement.addContent(new Element("item-name").setText(param));
					itemElement.addContent(new Element("item-param").setText(value));
					groupElement.addContent(itemElement);
				}
			}

			// Unlike the other helpers, this write always happens, so the result is true unless an
			// exception occurs.
			XMLOutputter outputter = new XMLOutputter();
			outputter.setFormat(Format.getPrettyFormat());
			// atualiza XML
			try (FileWriter writer = new FileWriter(this.configXmlFile)) {
				outputter.output(this.configXmlDoc, writer);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			this.operationException = e;
		}

		return false;
	}

	/**
	 * Matches "user" elements by their "username" attribute, ignoring case, and stores the
	 * password exactly as given in the "password" attribute.
	 */
	protected Boolean changeTomcatUserPassword(String username, String password) {
		try {
			Boolean success = false;
			List passwordList = this.tomcatUsersXmlDoc.getRootElement().getChildren("user");

			for (Element passwordElement : (List<Element>) passwordList) {
				// user
				if (passwordElement.getAttributeValue("username").equalsIgnoreCase(username)) {
					passwordElement.setAttribute("password", password);
					success = true;
					break;
				}
			}

			if (success) {
				XMLOutputter outputter = new XMLOutputter();
				outputter.setFormat(Format.getPrettyFormat());
				// atualiza XML
				try (FileWriter writer = new FileWriter(this.tomcatUsersXmlFile)) {
					outputter.output(this.tomcatUsersXmlDoc, writer);
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.operationException = e;
		}

		return false;
	}

	/**
	 * Looks up the user's code by login; -1 means no such user, and the method returns false
	 * without recording an exception.
	 */
	protected Boolean updateUserPassword(String username, String password) {
		DBConnection connection = this.data.connection();
		Integer usrCode = Functions.getUserCode(connection, username);

		if (usrCode.intValue() == -1)
			return false;

		// obtém senha criptografada
		String encryptedPassword = Functions.encryptUserPassword(usrCode.toString(), password);

		try {
			// atualiza senha criptografada
			PreparedStatement pstmt = connection.getPreparedStatement("UPDATE fr_usuario SET usr_senha = ? WHERE (usr_codigo = ?) AND (usr_login = ?)");
			pstmt.setString(1, encryptedPassword);
			pstmt.setInt(2, usrCode);
			pstmt.setString(3, username);
			pstmt.executeUpdate();
			connection.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			this.operationException = e;
		}

		return false;
	}

	@Override
	protected void execute() throws Exception {
		this.operationException = null;
		Boolean success = false;
		String section = this.getParameter("section");

		if (section.equalsIgnoreCase("ConfigUser")) {
			// alterar senha de usuário administrador
			String password = this.getParameter("password");

			// Empty parameters skip the helper, leaving success false with no details.
			if (!password.isEmpty())
				success = this.changeAdminPassword(password);
		} else if (section.equalsIgnoreCase("ConfigParam")) {
			// alterar parâmetro de configuração
			String group = this.getParameter("group");
			String param = this.getParameter("param");
			String value = this.getParameter("value");

			if (!group.isEmpty() && !param.isEmpty() && !value.isEmpty())
				success = this.changeConfigParam(group, param, value);
		} else if (section.equalsIgnoreCase("TomcatUser")) {
			// alterar senha de usuário do Tomcat
			String username = this.getParameter("username");
			String password = this.getParameter("password");

			if (!username.isEmpty() && !password.isEmpty())
				success = this.changeTomcatUserPassword(username, password);
		} else if (section.equalsIgnoreCase("SystemUser")) {
			// alterar senha do usuário 'master'
			String username = this.getParameter("username");
			String password = this.getParameter("password");

			// The fixed login "master" is passed, so the username parameter only has to be
			// non-empty.
			if (!username.isEmpty() && !password.isEmpty())
				success = this.updateUserPassword("master", password);

		}

		// JSON
		this.response.setContentType("application/json");
		JSONObject json = new JSONObject();
		// Success goes out as the string "1" or "0", not as a JSON boolean.
		json.put("success", (success ? "1" : "0"));

		// Details are added only when a helper actually caught an exception.
		if (!success && this.operationException != null)
			json.put("details", this.operationException.getMessage());

		this.out.print(json.toString());
	}

}

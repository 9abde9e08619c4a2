/*
 * Builds a shortcut from request parameters and stores it through the interface's shortcut store,
 * for an authenticated user. Text and link are HTML-escaped, and the type comes from the
 * shortcutType name. For any type other than SISTEMA, a numeric code is taken from the second
 * comma-separated part of the link. Before saving, the image source is cut down to its .gif file
 * name.
 */
package wfr.web.actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.util.Functions;
import wfr.web.Action;

public class SaveshortcutAction extends Action
{
	private static final long serialVersionUID = -9126428504370156909L;

	public SaveshortcutAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}

	/**
	 * A run of digits with a non-digit on each side; the greedy leading ".*" makes it take the
	 * last such run. In "a12b34c", group 1 is "34".
	 */
	private static final Pattern codePattern = Pattern.compile(".*\\D(\\d+)\\D.*");
	/**
	 * The optional group takes everything up to the last slash, so "img/icons/home.gif" leaves
	 * "home.gif" in group 2. A source with no ".gif" does not match and is kept as it is.
	 */
	private static final Pattern shortcutPattern = Pattern.compile("(.*/)?(.+\\.gif)");

	@Override
	protected void execute() throws Exception
	{
		String id = this.getParameter("id");
		String shortcutType = this.getParameter("shortcutType");
		String left = this.getParameter("left");
		String top = this.getParameter("top");
		String imageSource = this.getParameter("imageSource");
		String texto = this.getParameter("texto");
		String link = this.getParameter("link");
		boolean forManager = this.getBooleanParameter("forManager");

		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(id);
		// Enum.valueOf throws IllegalArgumentException when shortcutType is not an exact constant
		// name.
		shortcut.setType(Enum.valueOf(WFRShortcutType.class, shortcutType));
		shortcut.setPositionLeft(left);
		shortcut.setPositionTop(top);
		shortcut.setImageSource(imageSource);
		shortcut.setDescription(Functions.stringToHTMLString(texto));
		shortcut.setLink(Functions.stringToHTMLString(link));
		shortcut.setForManager(forManager);

		if (shortcut.getType() != WFRShortcutType.SISTEMA)
		{
			// The raw, unescaped link is parsed and must contain at least one comma. For example,
			// in "open(1,'45')" the second part "'45')" yields code "45".
			String parm2Link = link.split(",")[1];
			Matcher m = codePattern.matcher(parm2Link);
			if (m.find())
				shortcut.setCode(m.group(1));
		}

		// Mantem somente o nome do arquivo do imageSource
		Matcher m = shortcutPattern.matcher(shortcut.getImageSource());
		if (m.find())
			shortcut.setImageSource(m.group(2));

		this.htmlInterface.getShortcut().set(shortcut);
	}
}

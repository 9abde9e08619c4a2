/*
 * Request wrapper that may encode parameter values with the OWASP Encoder before callers see them.
 * Security mode, read once from configuration in the constructor, decides whether any encoding
 * happens. The rulename parameter, and every parameter of a wrapper built with forceCheck, is
 * encoded only when its value matches one of the static patterns, while other parameters are
 * encoded whenever security mode is on. getParameter(name, force) returns the raw value.
 */
package wfr.web;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.encoder.Encode;

import wfr.util.WFRConfig;

public class WebrunXSSRequestWrapper extends HttpServletRequestWrapper {
  private boolean securityMode; 
  private boolean forceCheck; 
  
	public WebrunXSSRequestWrapper(HttpServletRequest request, boolean forceCheck) {
		super(request);
		
		// Read once here, so later configuration changes do not affect an existing wrapper.
		this.setSecurityMode(getSecurityMode());
		this.setForceCheck(forceCheck);
	}

	// Lista com todos os padrões de tags que podem ser utilizadas para possivel
	// ataque XSS
	private static Pattern[] patterns = new Pattern[] { 
			Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE),
			Pattern.compile("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), 
			Pattern.compile("src[\r\n]*=[\r\n]*\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),  
			Pattern.compile("</script>", Pattern.CASE_INSENSITIVE), 
			Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), 
			Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL), 
			Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
			Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE), 
			Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE), 
			Pattern.compile("(^on)", Pattern.CASE_INSENSITIVE| Pattern.MULTILINE | Pattern.DOTALL), 
			Pattern.compile("alert(.*?)", Pattern.CASE_INSENSITIVE| Pattern.MULTILINE | Pattern.DOTALL), 
			Pattern.compile("prompt(.*?)", Pattern.CASE_INSENSITIVE| Pattern.MULTILINE | Pattern.DOTALL), 
			Pattern.compile("confirm(.*?)", Pattern.CASE_INSENSITIVE| Pattern.MULTILINE | Pattern.DOTALL),
			Pattern.compile("<[^>]*>", Pattern.CASE_INSENSITIVE| Pattern.MULTILINE | Pattern.DOTALL)
			};	

	/**
	 * Busca o parametro. Para "rulename" ou com verificação forçada, percorre todos os patterns e, caso encontre
	 * algum, codifica o valor no modo de segurança. Nos demais casos, codifica o valor no modo de segurança.
	 */
	@Override
	public String getParameter(String name) {
	  boolean encoded = false; 
		String value = super.getParameter(name);
		
		if (value == null)
			return null;
		
		if (!(name.equalsIgnoreCase("rulename") || isForceCheck())) {
			
			if (isSecurityMode()) {
				// Download links containing download? and ism=true, like those built for compiled
				// files, are JavaScript-encoded instead of HTML-encoded.
				if (value.toString().contains("download?") && value.toString().contains("ism=true")) {
					return Encode.forJavaScript(value.toString());
				}
				
				return Encode.forHtml(value.toString());
			} else {
				return value.toString();
			}
		}

		// The first matching pattern stops the scan; the last pattern matches any tag, so a value
		// such as <b> is caught by it alone, and the bare words alert, prompt or confirm, or a
		// line starting with on, also match.
		for (Pattern scriptPattern : patterns) {
			// Busca padrao
			if (scriptPattern.matcher(value.toString()).find()) {
				encoded = true;
				break;
			}
		}
				
		// Without security mode a matching value is still returned unencoded.
		if (isSecurityMode() && encoded)
	 	 return Encode.forHtml(value.toString());
		else
		 return value.toString();
	}
	
	/**
	 * The force flag is not read; this always returns the unwrapped value.
	 */
	public String getParameter(String name, boolean force) {
		return super.getParameter(name);
	}
	
	
	private boolean getSecurityMode() {
		// Either setting equal to 1 turns security mode on.
		boolean securityMode = WFRConfig.config().get("PropriedadesAvancadas", "VersaoSeguranca").equals("1");
		boolean disableScriptInAnswer = WFRConfig.config().get("PropriedadesAvancadas", "DesabilitarScriptNaResposta").equals("1");
		return securityMode || disableScriptInAnswer;
	}

  protected boolean isForceCheck() {
    return forceCheck;
  }

  protected void setForceCheck(boolean forceCheck) {
    this.forceCheck = forceCheck;
  }

  protected boolean isSecurityMode() {
    return securityMode;
  }

  protected void setSecurityMode(boolean securityMode) {
    this.securityMode = securityMode;
  }
	
}

/*
 * Times the execution of rules (flows, plain expressions, decisions, loops and returns) and
 * renders the records as XML, with one manager per system and session. Static synchronized methods
 * keep a registry keyed by system code and then session ID, create managers on demand, and keep a
 * shared global manager under GLOBAL_SESSION_ID. Running rules call matching mark*Start and
 * mark*End pairs on the manager returned by getProfileManager. Each start appends a record with a
 * fresh id to profileData and stores it on the rule's ProfileFlow, so the matching end can stamp
 * its endTime. The mark methods skip work only while paused; start, snapshot, finish and abort
 * control activation and reading.
 */
package wfr.rules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ProfileManager
{	
	/**
	 * Session key of the shared manager: getProfileManager falls back to it, and getActiveSessions
	 * always lists it last.
	 */
	public static final String GLOBAL_SESSION_ID = "00000000000000000000000000000000";
	
	/**
	 * Exact User-Agent header value accepted by validateSecurity; any other value, or a missing
	 * header, is refused.
	 */
	private static final String MAKER_USER_AGENT = "Maker IDE";
	
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Records in creation order; toXML pages through them by list position. The list is cleared
	 * when an active development-mode manager is deactivated.
	 */
	private List<ProfileData> profileData = 
		Collections.synchronizedList(new ArrayList<ProfileData>(1000));

	private WFRSystem system;
	private String sessionID;
	
	/**
	 * Changed only through setActive; snapshot and finish return an empty string while it is
	 * false.
	 */
	private boolean active;
	
	/**
	 * While true, every mark method returns at once without recording; setPaused changes it only
	 * on an active manager.
	 */
	private boolean paused;
	
	/**
	 * setActive changes nothing unless this is true; the global manager is created with it true,
	 * session managers with it false.
	 */
	private boolean developmentMode;
	
	/**
	 * Both hold System.nanoTime readings; endTime stays 0 except while snapshot renders and after
	 * finish.
	 */
	private long startTime;
	private long endTime;

	private String host = "";
	private String userName = "";
	private String userAgent;
	private Date date = new Date();
	
	/**
	 * Last id handed out by getNextId; the first record gets 1, so a parentId of 0 marks a flow
	 * with no parent rule.
	 */
	private long idRegister;
	
	
	/**
	 * Every access goes through static synchronized methods, so the plain HashMaps are guarded by
	 * the class lock.
	 */
	private static final Map<String, Map<String, ProfileManager>> profileManagers = 
		new HashMap<String, Map<String, ProfileManager>>();

	public static final ProfileManager getGlobalProfileManager(WFRSystem sys)
	{
		return getProfileManager(sys, GLOBAL_SESSION_ID);
	}

	/**
	 * Creates the per-system map on first use, so callers never get null, even for a new system
	 * code.
	 */
	private static final synchronized Map<String, ProfileManager> getManagers(WFRSystem sys)
	{
		Map<String, ProfileManager> managers = profileManagers.get(sys.getCode());
		if ( managers == null )
		{
			managers = new HashMap<String, ProfileManager>();
			profileManagers.put(sys.getCode(), managers);
		}
		
		return managers;
	}
	
	/**
	 * Drops the manager with all its records; a later lookup for that session builds a fresh,
	 * inactive one with ids restarting at 1.
	 */
	public static final synchronized void removeProfileManager(WFRSystem sys, String sessionID)
	{
		getManagers(sys).remove(sessionID);
	}
	
	private static final synchronized ProfileManager addProfileManager(WFRSystem sys, String sessionID)
	{
		ProfileManager pm = new ProfileManager(sys);
		pm.setSessionID(sessionID);
		
		Map<String, ProfileManager> managers = getManagers(sys);
		managers.put(sessionID, pm);
			
		// Setting global here makes setHost, setUserName, setDate and setUserAgent no-ops for this
		// manager afterwards, and developmentMode lets it be activated without an earlier
		// setDevelopmentMode call.
		if ( GLOBAL_SESSION_ID.equals(sessionID) )
		{
			pm.global = true;
			pm.host = "";
			pm.userName = "";
			pm.userAgent = "";
			pm.date = new Date();
			pm.developmentMode = true;
		}
		
		return pm;
	}
	
	/**
	 * Creates the global manager as a side effect when asked for any other session, so the
	 * fallback below always has a target.
	 */
	public static final synchronized ProfileManager getProfileManager(
		WFRSystem sys, String sessionID)
	{
		Map<String, ProfileManager> managers = getManagers(sys);
		ProfileManager pm = managers.get(sessionID);

		if ( ! GLOBAL_SESSION_ID.equals(sessionID) )
		{
			ProfileManager global = getGlobalProfileManager(sys);
			
			if ( pm == null )
			{
				pm = addProfileManager(sys, sessionID);
			}
			
			// The session's own manager wins when active; otherwise an active global manager
			// collects the data. Example: session inactive, global active, so the global one is
			// returned; both inactive, so the session's own is returned.
			if ( pm.isActive() )
			{
				return pm;
			}
			
			if ( global.isActive() )
			{
				return global;
			}
			
			return pm;
		}

		if ( pm == null )
		{
			pm = addProfileManager(sys, sessionID);
		}
		
		return pm;
	}
	
	/**
	 * Returns the session's own manager whatever its active state, never the global one, creating
	 * it when absent.
	 */
	public static final synchronized ProfileManager getMyProfileManager(
		WFRSystem sys, String sessionID)
	{
		Map<String, ProfileManager> managers = getManagers(sys);
		ProfileManager pm = managers.get(sessionID);

		if ( pm == null )
		{
			pm = addProfileManager(sys, sessionID);
		}
		
		return pm;
	}
	
	private ProfileManager(WFRSystem sys)
	{
		this.system = sys;
	}
	
	
	/**
	 * True only for the manager built by addProfileManager under GLOBAL_SESSION_ID.
	 */
	private boolean global = false;
	
	/**
	 * For a nested rule, parentId is the id of the last step the parent recorded, so the parent's
	 * ProfileFlow must have lastProcess set before the child starts. The new flow is attached to
	 * the rule so the other marks can find it.
	 */
	public synchronized void markFlowStart(WFRRule rule)
	{
		if ( paused )
			return;

		long currentTime = System.nanoTime();
		
		ProfileFlow pf = new ProfileFlow();
		pf.id = getNextId();
		pf.RID = rule.getRID();
		pf.description = rule.getRuleName();
		pf.startTime = currentTime;
		
		if ( rule.getParent() != null )
		{
			pf.parentId = rule.getParent().getProfileFlow().lastProcess.id;
		}
		
		rule.setProfileFlow(pf);
		
		this.profileData.add(pf);
	}

	/**
	 * Requires markFlowStart to have run on this rule; if pausing began after the start, the
	 * record stays unfinished and the XML shows the current time as its end.
	 */
	public synchronized void markFlowEnd(WFRRule rule)
	{
		if ( paused )
			return;
		
		long currentTime = System.nanoTime();
		rule.getProfileFlow().endTime = currentTime;
		rule.getProfileFlow().executed = true;
	}

	/**
	 * Links the record to the rule's flow and fills two slots: lastProfileExpression, which
	 * markExpressionEnd closes, and lastProcess, which a nested flow uses as its parentId.
	 */
	public synchronized void markExpressionStart(WFRRule rule, String code, String description, String type)
	{
		if ( paused )
			return;

		long currentTime = System.nanoTime();
		
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = code;
		pe.description = description;
		pe.startTime = currentTime;
		pe.type = type;
		
		rule.getProfileFlow().lastProfileExpression = pe;
		rule.getProfileFlow().lastProcess = pe;
		
		this.profileData.add(pe);
	}
	
	/**
	 * Closes whichever expression was started last on this flow; starting a second one before this
	 * call leaves the first unfinished.
	 */
	public synchronized void markExpressionEnd(WFRRule rule)
	{
		if ( paused )
			return;

		long currentTime = System.nanoTime();
		rule.getProfileFlow().lastProfileExpression.endTime = currentTime;
		rule.getProfileFlow().lastProfileExpression.executed = true;
	}

	/**
	 * Returns true in every case, paused or not, so the call can sit inside a boolean condition
	 * without changing its outcome.
	 */
	public synchronized boolean markDecisionStart(WFRRule rule, String code, String description)
	{
		if ( paused )
			return true;
		
		long currentTime = System.nanoTime();
		
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = code;
		pe.description = description;
		pe.startTime = currentTime;
		pe.type = "DECISION";
		
		rule.getProfileFlow().lastProfileDecision = pe;
		rule.getProfileFlow().lastProcess = pe;
		
		this.profileData.add(pe);
		
		return true;
	}
	
	/**
	 * Passes decision through unchanged, paused or not, after closing the record held in
	 * lastProfileDecision.
	 */
	public synchronized boolean markDecisionEnd(WFRRule rule, boolean decision)
	{
		if ( paused )
			return decision;

		long currentTime = System.nanoTime();
		rule.getProfileFlow().lastProfileDecision.endTime = currentTime;
		rule.getProfileFlow().lastProfileDecision.executed = true;
		
		return decision;
	}

	/**
	 * Works like markDecisionStart, with type WHILE and the lastProfileLoop slot; always returns
	 * true.
	 */
	public synchronized boolean markLoopStart(WFRRule rule, String code, String description)
	{
		if ( paused )
			return true;
		
		long currentTime = System.nanoTime();
		
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = code;
		pe.description = description;
		pe.startTime = currentTime;
		pe.type = "WHILE";

		rule.getProfileFlow().lastProfileLoop = pe;
		rule.getProfileFlow().lastProcess = pe;
		
		this.profileData.add(pe);
		
		return true;
	}
	
	/**
	 * Passes loop through unchanged after closing the record held in lastProfileLoop.
	 */
	public synchronized boolean markLoopEnd(WFRRule rule, boolean loop)
	{
		if ( paused )
			return loop;

		long currentTime = System.nanoTime();
		rule.getProfileFlow().lastProfileLoop.endTime = currentTime;
		rule.getProfileFlow().lastProfileLoop.executed = true;
		
		return loop;
	}
	
	/**
	 * Works like markDecisionStart, with type RULERETURN and the lastProfileReturn slot.
	 */
	public synchronized boolean markReturnStart(WFRRule rule, String code, String description)
	{
		if ( paused )
			return true;
		
		long currentTime = System.nanoTime();
		
		ProfileExpression pe = new ProfileExpression();
		pe.id = getNextId();
		pe.parentId = rule.getProfileFlow().id;
		pe.name = code;
		pe.description = description;
		pe.startTime = currentTime;
		pe.type = "RULERETURN";
		
		rule.getProfileFlow().lastProfileReturn = pe;
		rule.getProfileFlow().lastProcess = pe;
		
		this.profileData.add(pe);
		
		return true;
	}
	
	/**
	 * Hands back ret unchanged after closing the record held in lastProfileReturn.
	 */
	public synchronized Variant markReturnEnd(WFRRule rule, Variant ret)
	{
		if ( paused )
			return ret;
		
		long currentTime = System.nanoTime();
		rule.getProfileFlow().lastProfileReturn.endTime = currentTime;
		rule.getProfileFlow().lastProfileReturn.executed = true;
		
		return ret;
	}

	
	private void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public String getSessionID()
	{
		return sessionID;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public WFRSystem getSystem()
	{
		return system;
	}

	public void setSystem(WFRSystem system)
	{
		this.system = system;
	}
	
	/**
	 * Pre-increment under the lock gives unique ascending ids 1, 2, 3, and so on within one
	 * manager.
	 */
	public synchronized long getNextId()
	{
		return ++idRegister;
	}

	public String getHost()
	{
		return host;
	}

	/**
	 * Ignored on the global manager, which keeps the blank host set at creation; the other
	 * identity setters follow the same rule.
	 */
	public void setHost(String host)
	{
		if ( ! this.global )
			this.host = host;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		if ( ! this.global )
			this.userName = userName;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		if ( ! this.global )
			this.date = date;
	}

	/**
	 * startTime is overwritten before activation is checked, so it changes even when setActive
	 * refuses and returns an error.
	 */
	public synchronized String start() throws Exception
	{
		this.startTime = System.nanoTime();
		return this.setActive(true);
	}
	
	public synchronized String snapshot()
	{
		return snapshot(0, this.profileData.size());
	}
	
	/**
	 * endTime is set to now only for rendering, so the header shows the span so far, then reset to
	 * 0. Example: with 50 records, snapshot(40, 100) renders records 40 to 49.
	 */
	public synchronized String snapshot(int pageIni, int pageEnd)
	{
		if ( this.active )
		{
			this.endTime = System.nanoTime();
			String xml = toXML(pageIni,pageEnd);
			this.endTime = 0;
			
			return xml;
		}
		
		return "";
	}
	
	/**
	 * Renders everything and then deactivates; deactivating a development-mode manager clears
	 * profileData, so the returned XML keeps the only copy. endTime keeps its value.
	 */
	public synchronized String finish() throws Exception
	{
		if ( this.active )
		{
			this.endTime = System.nanoTime();
			String xml = toXML();
			this.setActive(false);
			
			return xml;
		}
		
		return "";
	}
	
	/**
	 * Deactivates without rendering, clearing the data as finish does; the string from setActive
	 * is discarded, so a refusal goes unreported.
	 */
	public void abort() throws Exception
	{
		if ( this.active )
		{
			this.setActive(false);
		}
	}
	
	public void setPaused(boolean paused)
	{
		if ( this.active )
		{
			this.paused = paused;
		}
	}
	
	public boolean isPaused()
	{
		return this.paused;
	}
	
	/**
	 * Errors come back as exception XML instead of being thrown; an empty string means the change
	 * was made or nothing needed changing. Checks run in order: studio mode, then, for activation,
	 * no active debug session for this session ID, then development mode together with an actual
	 * change of value.
	 */
	public synchronized String setActive(boolean active) throws Exception
	{
		if ( ! WFRSystem.isStudio())
		{
			return Functions.exceptionToXML(
				new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION, "1.2.0.88 .NET"), 
				this.system.getResources());
		}

		if ( active && DebugManager.getDebugManager(this.sessionID, this.system).isActive() )
		{
			return Functions.exceptionToXML(
				new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), 
				this.system.getResources());
		}
		
		if ( this.developmentMode && this.active != active )
		{
			this.active = active;
			
			if ( ! this.active )
			{
				//apaga
				ProfileManager pm = getManagers(this.getSystem()).get(this.getSessionID());
				// Clears the records of whatever manager the registry holds for this session ID;
				// if none is registered, nothing is cleared.
				if ( pm != null )
				{
					pm.profileData.clear();
				}
			}
		}

		return "";
	}
	
	public boolean isActive()
	{
		return this.active;
	}
	
	/**
	 * getGlobalProfileManager runs first so the global entry exists; the loop skips it by session
	 * ID, and it is then written once at the end.
	 */
	public static synchronized String getActiveSessions(WFRSystem sys)
	{
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>\n");
		xml.append("<activeSessions>\n");
		
		ProfileManager globalPM = getGlobalProfileManager(sys);
		
		for ( ProfileManager pm : getManagers(sys).values() )
		{
			if ( pm.isDevelopmentMode() )
			{
				if ( ! GLOBAL_SESSION_ID.equals(pm.getSessionID()) )
				{
					xml.append("<").append("session").append(" ");
					xml.append("id").append("=").append(
						"\"" + pm.getSessionID() + "\"").append(" ");
					xml.append("active").append("=").append(
						"\"" + pm.isActive() + "\"").append(" ");
					xml.append("paused").append("=").append(
						"\"" + pm.isPaused() + "\"").append(">\n");
	
					xml.append(Functions.formatMessage("<host>{0}</host>\n", pm.getHost()));
					xml.append(Functions.formatMessage("<username>{0}</username>\n", Functions.stringToXMLString(pm.getUserName())));
					xml.append(Functions.formatMessage("<date>{0}</date>\n", DATE_FORMAT.format(pm.getDate())));
					xml.append(Functions.formatMessage("<userAgent>{0}</userAgent>\n", Functions.stringToXMLString(pm.getUserAgent())));
					
					xml.append("</").append("session").append(">\n");
				}
			}
		}
		
		xml.append("<").append("session").append(" ");
		xml.append("id").append("=").append("\"" + ProfileManager.GLOBAL_SESSION_ID + "\"").append(" ");
		xml.append("active").append("=").append("\"" + globalPM.isActive() + "\"").append(" ");
		xml.append("paused").append("=").append("\"" + globalPM.isPaused() + "\"").append(">\n");

		xml.append(Functions.formatMessage("<host>{0}</host>\n", globalPM.getHost()));
		xml.append(Functions.formatMessage("<username>{0}</username>\n", globalPM.getUserName()));
		xml.append(Functions.formatMessage("<date>{0}</date>\n", DATE_FORMAT.format(globalPM.getDate())));
		xml.append(Functions.formatMessage("<userAgent>{0}</userAgent>\n", globalPM.getUserAgent()));
		
		xml.append("</").append("session").append(">\n");
		xml.append("</").append("activeSessions").append(">");
		
		return xml.toString();
	}
	
	public boolean isDevelopmentMode()
	{
		return developmentMode;
	}

	/**
	 * Deactivation happens before the flag is cleared because setActive acts only while
	 * developmentMode is true; in the reverse order the manager would stay active.
	 */
	public void setDevelopmentMode(boolean developmentMode) throws Exception
	{
		if ( this.developmentMode != developmentMode )
		{
			if ( ! developmentMode )
			{
				if ( this.active )
				{
					this.setActive(false);
				}
			}
			
			this.developmentMode = developmentMode;
		}
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		if ( ! this.global )
			this.userAgent = userAgent;
	}

	public boolean isGlobal()
	{
		return global;
	}

	//Essa funcao serve para validar se o usuario vindo de chamada HTTP foi
	//feito pelo MakerIDE, utilizando o cabecalho da requisicao.
	public static void validateSecurity() throws Exception
	{
		// A thread with no current request is refused too, not only a request with another
		// User-Agent.
		HttpServletRequest req = HTMLInterface.CURRENT_REQUEST.get();
		if ( req != null )
		{
			String ua = req.getHeader("User-Agent");
			if ( ! ProfileManager.MAKER_USER_AGENT.equals(ua) )
			{
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
			}
		}
		else
		{
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
	}
	
	public synchronized int size()
	{
		return this.profileData.size();
	}
	
	/**
	 * Only the bounds are clamped. Example: 10 records, toXML(-3, 25) gives pageIni 0, pageEnd 10,
	 * pageSize 10. A pageEnd below pageIni is kept as is: nothing is rendered and pageSize is
	 * negative.
	 */
	public synchronized String toXML(int pageIni, int pageEnd)
	{
		int size = this.profileData.size(); 

		if ( pageIni < 0 ) pageIni = 0;
		if ( pageEnd > size ) pageEnd = size;
		
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"" + Settings.CHARSET + "\"?>\n");
		xml.append("<").append("snapshot").append(" ");
		xml.append("id").append("=").append("\"" + this.getSessionID() + "\"").append(" ");
		xml.append("startTime").append("=").append("\"" + this.getStartTime() + "\"").append(" ");
		xml.append("endTime").append("=").append("\"" + this.getEndTime() + "\"").append(" ");
		xml.append("pageIni").append("=").append("\"" + pageIni + "\"").append(" ");
		xml.append("pageEnd").append("=").append("\"" + pageEnd + "\"").append(" ");
		xml.append("pageSize").append("=").append("\"" + (pageEnd - pageIni) + "\"").append(" ");
		xml.append("total").append("=").append("\"" + size + "\"").append(">\n");
		
		for ( int i = pageIni; i < pageEnd; i++ )
		{
			try
			{
				profileData.get(i).appendtoXML(xml);
				xml.append("\n");
			}
			catch ( Exception e )
			{
				//itens com falha sao ignorados
			}
		}
		
	
		xml.append("</").append("snapshot").append(">");
		
		return xml.toString();
	}
	
	public synchronized String toXML()
	{
		return toXML(0, this.profileData.size());
	}
	
	public String toString()
	{
		return toXML();
	}
	
	
	/**
	 * Inner non-static class, so records are created through a manager instance. The times are
	 * System.nanoTime readings and compare only with each other within the same JVM.
	 */
	public abstract class ProfileData implements Comparable<ProfileData>
	{
		public long id;
		public long parentId;
		public String description = "";
		public long startTime;
		public long endTime;
		public boolean executed;
		
		public abstract String getTagName();
		
		public String getExtraAttributes()
		{
			return null;
		}
		
		/**
		 * An endTime of 0 means unfinished, so the current time is written to show how long the
		 * record has run so far. Subclass attributes go between description and startTime; toXML
		 * builds the same markup in its own builder.
		 */
		public void appendtoXML(StringBuilder xml)
		{
			String extraAttrs = this.getExtraAttributes() ;
			
			xml.append("<").append(this.getTagName()).append(" ");
			xml.append("id").append("=").append("\"" + id + "\"").append(" ");
			xml.append("parentId").append("=").append("\"" + parentId + "\"").append(" ");
			xml.append("description").append("=").append("\"" + Functions.stringToXMLString(description) + "\"").append(" ");
			xml.append(extraAttrs != null ? extraAttrs : "").append(" ");
			xml.append("startTime").append("=").append("\"" + startTime + "\"").append(" ");
			xml.append("endTime").append("=").append("\"" + (endTime > 0 ? endTime : System.nanoTime()) + "\"").append(" ");
			xml.append("executed").append("=").append("\"" + executed + "\"");
			xml.append(" />");
		}
		
		public String toXML()
		{
			String extraAttrs = this.getExtraAttributes() ;

			StringBuilder xml = new StringBuilder();
			xml.append("<").append(this.getTagName()).append(" ");
			xml.append("id").append("=").append("\"" + id + "\"").append(" ");
			xml.append("parentId").append("=").append("\"" + parentId + "\"").append(" ");
			xml.append("description").append("=").append("\"" + Functions.stringToXMLString(description) + "\"").append(" ");
			xml.append(extraAttrs != null ? extraAttrs : "").append(" ");
			xml.append("startTime").append("=").append("\"" + startTime + "\"").append(" ");
			xml.append("endTime").append("=").append("\"" + (endTime > 0 ? endTime : System.nanoTime()) + "\"").append(" ");
			xml.append("executed").append("=").append("\"" + executed + "\"");
			xml.append(" />");

			return xml.toString();
		}
		
		/**
		 * Orders by id, which is creation order; it compares rather than subtracts, so long values
		 * cannot overflow an int result.
		 */
		public int compareTo(ProfileData o)
		{
			if ( id == o.id )
			{
				return 0;
			}
			else if ( id > o.id )
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}
	}
	
	/**
	 * Each last* slot holds the newest record of its kind for the matching end marker; lastProcess
	 * holds the newest of any kind and becomes a nested flow's parentId.
	 */
	public class ProfileFlow extends ProfileData
	{
		public int RID;
		public long recycleCounter;
		public ProfileExpression lastProfileExpression;
		public ProfileExpression lastProfileLoop;
		public ProfileExpression lastProfileDecision;
		public ProfileExpression lastProfileReturn;
		public ProfileExpression lastProcess;
		
		public String getTagName()
		{
			return "flow";
		}
		
		public String getExtraAttributes()
		{
			return "rid=\"" + this.RID + "\" recycleCounter=\"" + this.recycleCounter + "\"";
		}
		
		public String toString()
		{
			return toXML();
		}
	}
	
	/**
	 * type holds the string given to markExpressionStart, or DECISION, WHILE or RULERETURN from
	 * the other start markers.
	 */
	public class ProfileExpression extends ProfileData
	{
		public String name;
		public String type;
		
		public String getTagName()
		{
			return "expression";
		}

		public String getExtraAttributes()
		{
			return "name=\"" + this.name + "\" type=\"" + this.type + "\"";
		}

		public String toString()
		{
			return toXML();
		}
	}
}

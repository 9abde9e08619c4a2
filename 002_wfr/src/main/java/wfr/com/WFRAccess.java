/*
 * Builds and serves the access-control model for one system. The constructor checks which control
 * tables exist, checks for the LOG_IP column or adds it, and detects whether LOG_ID is filled by
 * the database. It then loads groups and their permission rows into a map keyed by group code.
 * Each permission lookup resolves a user to one permission: a single-group user gets that group's
 * stored object or the shared default, while a user in several groups gets a fresh instance seeded
 * by setDefaultPermissions and merged with each group's entry. Users are read from the database on
 * demand or built in memory with generated codes, and doLog inserts or extends audit rows in
 * FR_LOG_EVENT.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 *	Classe principal que armazena todas as permissões de acesso e
 *	realiza o controle das mesmas.
 */

public class WFRAccess implements Serializable {

	private static final long serialVersionUID = -5682062339530519785L;
	private static Logger logger = Logger.getLogger(WFRAccess.class);
	
	// Tipos de permissão de acesso
	public final int ENABLED 	= 1; // Ação habilitada?
	/**
	 * Together with ENABLED, these codes select which flag setAllPermission changes; a value
	 * matching none of them changes nothing and triggers no update.
	 */
	public final int VISIBLE 	= 2; // Componente visível?
	public final int READONLY 	= 3; // Componente somente leitura?
	public final int INCLUDE 	= 4; // Habilitado para inclusão?
	public final int DELETE 	= 5; // Ação de exclusão permitida?

	// Variável que indica se as tabelas de controle de acesso criadas?
	private boolean groupTable = true, userTable = true,
		permissionTable = true, logTable = true;
	
	/**
	 * Groups keyed by their code as text; filled by createGroups, replaced as a whole by
	 * updateGroups, and extended by getUser and addGroup.
	 */
	private HashMap<String, WFRAccessGroup> groups;
	/**
	 * Keyed by login; only addUser puts into it, so users read by the first getUser overload are
	 * not stored here.
	 */
	private HashMap<String, WFRAccessUser> users;
	
	// Dados para registro de um log
	private DBConnection db;
	private WFRSystem sys;
	/**
	 * Formats LOG_HORA as HH:mm:ss; SimpleDateFormat keeps internal state, so doLog formats under
	 * a lock on it.
	 */
	private DateFormat hf;

	// Permissão padrão utilizada em caso de nenhuma restrição de acesso for criada
	private WFRAccessPermission defaultPerm;
	
	// Controle de novos códigos de usuário/grupo no caso de utilização de um
	// mecanismo de autenticação diferente do nativo
	private int userGeneratedCode = 900000;
	/**
	 * Both counters are incremented before use, so the first generated user or group code is
	 * 900001.
	 */
	private int groupGeneratedCode = 900000;
	
	// Verifica se o SGBD permite identificar uma coluna como autoincremento
	private boolean logAutoincSupport;
	
	/**
	 * Static lock shared by every instance; getUser, addGroup and updateGroups take it around the
	 * groups map, while the other readers of the map do not.
	 */
	private static Object syncGroupsMap = new Object();
	
	private String ipClient = "";
	
	// Indica se a coluna LOG_IP existe na tabela de log
	public static boolean existColumnLogIp = false;
	
	public WFRSystem getSystem(){
		return this.sys;
	}
	
	// Construtor padrão
	public WFRAccess(WFRSystem sys, DBConnection db) throws Exception {
		// db and sys are stored first because the table probes, column checks and loaders below
		// all use them.
		this.db = db;
		this.sys = sys;
		this.defaultPerm = WFRAccessPermission.getDefaultInstance(this);
		logger.info("SYSTEM", sys.getCode(), "Criando políticas de acesso.");
		hf = new SimpleDateFormat("HH:mm:ss");
		// Each flag records whether a control table exists; a false groupTable or permissionTable
		// skips the matching loader, and a false logTable skips the autoincrement probe.
		groupTable = Functions.tableExists("FR_GRUPO", db);
		userTable = Functions.tableExists("FR_USUARIO", db);
		permissionTable = Functions.tableExists("FR_PERMISSAO", db);
		logTable = Functions.tableExists("FR_LOG_EVENT", db);
		// The check reads column names from query metadata. If LOG_IP is missing, an ALTER TABLE
		// tries to add it, and the flag stays false when that fails, so doLog leaves the column
		// out. The field is static, so each construction overwrites it for all instances.
		existColumnLogIp = verifyColumnExist("LOG_IP", "SELECT\n *\n FROM FR_LOG_EVENT");
		//verifica se existe no dicionario a coluna 'LOG_IP'
		if(!existColumnLogIp){
			//se não existir, tenta criar a coluna
			existColumnLogIp = createColumnLogIp();
		}
		// Verificando se o banco suporta coluna tipo Identity
		if (logTable){
			ResultSet rs = null; 
			try {
				// Metadata for LOG_ID tells whether the database generates it; any failure counts
				// as no support, so doLog then draws IDs from the GEN_LOG generator.
				rs = db.getResultSet4Metadata(
					"SELECT\n LOG_ID\n FROM FR_LOG_EVENT");	
				logAutoincSupport = rs.getMetaData().isAutoIncrement(1);
			} catch (Exception ex){
				logAutoincSupport = false;
			} finally {
				DBConnection.close(rs);
			}
		}		
		// Groups must load before permissions, because each permission row is attached to a group
		// looked up by GRP_CODIGO, and rows with unknown groups are skipped.
		createGroups();
		createPermissions();
	}
		
	/**
	 * @param columnField
	 * @param join
	 * @return boolean
	 * @throws Exception
	 * Retorna se a coluna passada por parametro exite no Dicionario de dados.
	 */
	public boolean verifyColumnExist(String columnField, String join) throws Exception{
		boolean resuld = false;
		ResultSet resultSet = null;
		try {
            resultSet = db.getResultSet4Metadata(join);
            // Names are compared case-insensitively, so log_ip matches LOG_IP; a failing query
            // yields false instead of throwing, and the result set is closed on every path,
            // including the early return.
            for(int i=1; i <= resultSet.getMetaData().getColumnCount(); i++){
            	if(resultSet.getMetaData().getColumnName(i).toUpperCase().equals(columnField.toUpperCase())){
            		return true;
            	}
            }
        } catch (Exception ex) {
        	return resuld;
        } finally {
        	DBConnection.close(resultSet);
        }
        return resuld;
	}
	
	/**
	 * 	Indica se existe restrições de acesso para um componente em qualquer
	 *	permissão de um grupo
	 */

	public boolean hasComRestrictions(String form, String com){
		Collection groupCol = groups.values();
		boolean result = false;
		// Stops at the first group whose entry for this form and component reports restrictions;
		// groups without an entry are skipped, so with no entries at all the answer is false.
		for (Iterator i = groupCol.iterator(); i.hasNext();) {
			WFRAccessGroup g = (WFRAccessGroup)i.next();
			WFRAccessPermission p = g.getComponentPermission(form, com);
			if (p == null) continue;
			result = result || p.hasRetrictions();
			if (result) break;
		}
		return result;
	}

	/**
	 * 	Indica se existe restrições de acesso para um menu em qualquer
	 *	permissão de um grupo
	 */

	public boolean hasMenuRestrictions(String mnu){
		Collection groupCol = groups.values();
		boolean result = false;
		// Same search as hasComRestrictions, over each group's menu entry.
		for (Iterator i = groupCol.iterator(); i.hasNext();) {
			WFRAccessGroup g = (WFRAccessGroup)i.next();
			WFRAccessPermission p = g.getMenuPermission(mnu);
			if (p == null) continue;		
			result = result || p.hasRetrictions();
			if (result) break;
		}
		return result;
	}

	public String doHTMLLog(String form) throws Exception{
		// Yields the checkbox attribute text: checked when the form is logged, otherwise an empty
		// string.
		return doLog(form) ? "checked" : "";
	}

	/** Indica se deve efetuar log em um formulário */
	public boolean doLog(String form) throws Exception{
	 return sys.getForm(form, db).getLogable();
	}

	// Permissão padrão existente no sistema
	public WFRAccessPermission getDefaultPermission(){
		return defaultPerm;
	}
	
	/** Preenche o objeto permission com as permissões padrão do sistema */
	
	public void setDefaultPermissions(WFRAccessPermission p){
		// With group default permission on, the base is everything denied: hidden, disabled,
		// read-only, no insert and no delete. Otherwise it is everything allowed.
		if (sys.useGroupsDefaultPermission()){
			p.setVisible(false);
			p.setEnabled(false);
			p.setReadOnly(true);
			p.setInclude(false);			
			p.setDelete(false);
		} else {
			p.setVisible(true);
			p.setEnabled(true);
			p.setReadOnly(false);
			p.setInclude(true);
			p.setDelete(true);
		}		
	}

	public WFRAccessPermission getComponentPermission(
		WFRAccessUser u, String form, String com) throws Exception {
		if (u == null) return defaultPerm;			
		// With several groups, a new instance is seeded with the system defaults and then merged
		// with each group's entry in list order, with defaultPerm passed to merge.
		if (u.moreThanOneGroup()){
			WFRAccessPermission p = WFRAccessPermission.getComponentInstance(this, form, com);		
			List groupList = u.getGroups();
			setDefaultPermissions(p);
			for (int i = 0; i < groupList.size(); i++) {
				WFRAccessGroup g = (WFRAccessGroup)groupList.get(i);				
       			p.merge(g.getComponentPermission(form, com), defaultPerm);			
			}
			return p;		
		} else {
			WFRAccessGroup group = null;
			// With one group, the group's stored object itself is returned, not a copy.
			// defaultPerm is used when the user has no group or the group has no entry for this
			// component.
			WFRAccessPermission p = u.getGroup() == null ? defaultPerm : 
				u.getGroup().getComponentPermission(form, com);
			return p == null ? this.defaultPerm : p;
		}
	}

	public WFRAccessPermission getFormPermission(
		WFRAccessUser u, String form) throws Exception {
		if (u == null) return defaultPerm;			
		// Resolves the same way as getComponentPermission, keyed by form only.
		if (u.moreThanOneGroup()){
			WFRAccessPermission p = WFRAccessPermission.getFormInstance(this, form);		
			setDefaultPermissions(p);
			Iterator groupIter = u.getGroups().iterator();
			while (groupIter.hasNext()) {
				WFRAccessGroup g = (WFRAccessGroup) groupIter.next();				
       			p.merge(g.getFormPermission(form), defaultPerm);			
			}
			return p;		
		} else {
			WFRAccessGroup group = null;
			WFRAccessPermission p = u.getGroup() == null ? defaultPerm : 
				u.getGroup().getFormPermission(form);
			return p == null ? this.defaultPerm : p;
		}
	}
	
	public WFRAccessPermission getReportPermission(
		WFRAccessUser u, String rel) throws Exception {
		if (u == null) return defaultPerm;			
		// Resolves the same way as getComponentPermission, keyed by report code.
		if (u.moreThanOneGroup()){
			WFRAccessPermission p = WFRAccessPermission.getReportInstance(this, rel);		
			setDefaultPermissions(p);
			Iterator groupIter = u.getGroups().iterator();
			while (groupIter.hasNext()) {
				WFRAccessGroup g = (WFRAccessGroup) groupIter.next();				
       			p.merge(g.getReportPermission(rel), defaultPerm);			
			}
			return p;		
		} else {
			WFRAccessGroup group = null;
			WFRAccessPermission p = u.getGroup() == null ? defaultPerm : 
				u.getGroup().getReportPermission(rel);
			return p == null ? this.defaultPerm : p;
		}
	}

	public WFRAccessPermission getMenuPermission(
		WFRAccessUser u, String mnu) throws Exception {
		// Unlike the other lookups, there is no null-user check here, so u must be non-null.
		if (u.moreThanOneGroup()){
			WFRAccessPermission p = WFRAccessPermission.getMenuInstance(this, mnu);		
			setDefaultPermissions(p);
			Iterator groupIter = u.getGroups().iterator();
			while (groupIter.hasNext()) {
				WFRAccessGroup g = (WFRAccessGroup) groupIter.next();				
       			p.merge(g.getMenuPermission(mnu), defaultPerm);			
			}
			return p;		
		} else {
			WFRAccessGroup group = null;
			WFRAccessPermission p = u.getGroup() == null ? defaultPerm : 
				u.getGroup().getMenuPermission(mnu);
			return p == null ? this.defaultPerm : p;
		}
	}

	/** Obtem um grupo a partir de seu código */
		
	public WFRAccessGroup getGroup(String code){
		return groups.get(code);
	}

	/** Altera uma permissão de todos os grupos */
	
	public void setAllPermission(WFRData data, String form, String com, String rel, 
		String mnu, int permission, boolean value, boolean complete) throws Exception {	
		// Walks a snapshot array of the groups; getGroupPermission creates and attaches any
		// missing entry, so every group ends up with one for this target.
		Object[] groupArr = groups.values().toArray();
		for (int i = 0; i < groupArr.length; i++) {
			WFRAccessPermission p = getGroupPermission(((WFRAccessGroup)groupArr[i]).getCode(),
				form, com, rel, mnu);
			boolean change = false;
			// With complete set, the flag is toggled and always persisted. Otherwise value is
			// assigned, and the row is written only when it differs: for example, enabled true
			// with value true gives change false and no update.
			if (permission == ENABLED){
				if (complete) {
					change = true;
					p.setEnabled(!p.getEnabled());
				} else {
					change = value != p.getEnabled();
					p.setEnabled(value);
				}
			}
			if (permission == VISIBLE){
				if (complete) {
					change = true;
					p.setVisible(!p.getVisible());
				} else {
					change = value != p.getVisible();
					p.setVisible(value);
				}
			}			
			if (permission == READONLY){
				if (complete) {
					change = true;
					p.setReadOnly(!p.getReadOnly());
				} else {
					change = value != p.getReadOnly();
					p.setReadOnly(value);
				}
			}
			if (permission == INCLUDE){
				if (complete) {
					change = true;
					p.setInclude(!p.getInclude());
				} else {
					change = value != p.getInclude();
					p.setInclude(value);
				}
			}
			if (permission == DELETE){
				if (complete) {
					change = true;
					p.setDelete(!p.getDelete());
				} else {
					change = value != p.getDelete();
					p.setDelete(value);
				}
			}
			// Each changed group's row is written through the request connection taken from data.
			if (change)
				p.updatePermission(
					data.connection(), ((WFRAccessGroup)groupArr[i]));
		}
	}	
	
	/** Copia todas as permissões de um componente para outro */
	
	public void copyPermTo(WFRData data, String formFrom, String comFrom, String relFrom, 
		String mnuFrom, String formTo, String comTo, String relTo, String mnuTo) throws Exception {	
		// Copies all five flags group by group and writes every target, even when nothing differs.
		// Missing source or target entries are created first, so a missing source passes on a
		// fresh instance's flags.
		Object[] groupArr = groups.values().toArray();
		for (int i = 0; i < groupArr.length; i++) {
			WFRAccessPermission pFrom = getGroupPermission(((WFRAccessGroup)groupArr[i]).getCode(),
				formFrom, comFrom, relFrom, mnuFrom);
			WFRAccessPermission pTo = getGroupPermission(((WFRAccessGroup)groupArr[i]).getCode(),
				formTo, comTo, relTo, mnuTo);
			pTo.setEnabled(pFrom.getEnabled());
			pTo.setVisible(pFrom.getVisible());
			pTo.setReadOnly(pFrom.getReadOnly());
			pTo.setInclude(pFrom.getInclude());
			pTo.setDelete(pFrom.getDelete());
				pTo.updatePermission(data.connection(), ((WFRAccessGroup)groupArr[i]));
		}
	}	
	
	/** Obtem a permissão de um grupo para um componente */
	
	public WFRAccessPermission getGroupPermission(String gp, 
		String form, String com, String rel, String mnu){
		// gp must name a loaded group, since g is used without a null check. A missing permission
		// is created with getInstance and attached to the group, so later calls return that same
		// object.
		WFRAccessGroup g = groups.get(gp);
		WFRAccessPermission p = g.getPermission(form, com, rel, mnu);
		if (p == null) {
			p = WFRAccessPermission.getInstance(this, form, com, rel, mnu);
			g.setPermission(p);
		}
		return p;
	}

	public HashMap<String,WFRAccessGroup> getGroups(){
		// Returns the live map, which updateGroups may later replace with a new one.
		return groups;
	}
	
	/** Vetor com os logins dos usuários cadastrados */
		
	public String[] getUsers(){
		// Order follows the HashMap, so the login order is unspecified.
		Object[] usersArr = users.values().toArray();
		String[] logins = new String[usersArr.length];
		for (int i = 0; i < usersArr.length; i++)
			logins[i] = ((WFRAccessUser)usersArr[i]).getLogin();
		return logins;
	}
	
	public WFRAccessUser getUser(String login, DBConnection db) throws Exception {
		// The access connection comes from sys and is released in the outer finally; the method
		// returns null when no user has this login.
		DBConnection connection = sys.getAccessConnection(db);
		WFRAccessUser u = null;
		try {
			ResultSet rs = connection.getResultSetParameterized("SELECT * FROM FR_USUARIO WHERE USR_LOGIN = ?", login);
			ResultSet rs2 = null;
			ResultSet rs3 = null;
			try {
				if (rs.next()) {
					// Only the first character of USR_TIPO_EXPIRACAO is kept, and the
					// administrator flag is true only for exactly S.
					u =	new WFRAccessUser(rs.getInt("USR_CODIGO"), 
						rs.getString("USR_LOGIN"), rs.getString("USR_NOME"), 
						rs.getString("USR_TIPO_EXPIRACAO").charAt(0), 
						rs.getInt("USR_DIAS_EXPIRACAO"), rs.getDate("USR_INICIO_EXPIRACAO"));
					u.setRootManager(rs.getString("USR_ADMINISTRADOR").equals("S"));
					// Group links are filtered by this user and by the system's real code.
					rs2 = connection.getResultSetParameterized("SELECT * FROM FR_USUARIO_GRUPO WHERE " +
						"USR_CODIGO = ? AND SIS_CODIGO = ?", rs.getLong("USR_CODIGO"), sys.getRealCode());
					while (rs2.next()){
						String groupCode = rs2.getString("GRP_CODIGO");
						WFRAccessGroup group;
						// A first read happens under the lock, then a second read and insert under
						// the same lock, so two threads meeting the same unknown group create it
						// once. GRP_CODIGO must be numeric here because it is parsed with
						// Long.parseLong.
						synchronized(syncGroupsMap) {
							group = groups.get(groupCode);
						}
						if (group == null) {
							synchronized(syncGroupsMap) {
								group = groups.get(groupCode);
								if (group == null) {
									ResultSet rs3_ = null;
									try {
										rs3_ = connection.getResultSetParameterized(
											"SELECT GRP_NOME FROM FR_GRUPO WHERE GRP_CODIGO = ?", Long.parseLong(groupCode));
										if (rs3_.next()) {
											String description = rs3_.getString("GRP_NOME");
											group = new WFRAccessGroup(groupCode, description);
											this.groups.put(groupCode, group);
										}
									} finally {
										DBConnection.close(rs3_);
									}
								}
							}
						}
						// Codes absent from FR_GRUPO leave group null and are skipped, so the user
						// keeps only the groups that resolve.
						if (group == null) {
							continue;
						}
						u.addGroup(group);	
					}
					// Per-system administration comes from FR_USUARIO_SISTEMA; each row marked S
					// adds its SIS_CODIGO through setManagerOf.
					rs3 = connection.getResultSet("SELECT US.*, U.USR_LOGIN FROM FR_USUARIO_SISTEMA US INNER JOIN FR_USUARIO" +
						" U ON US.USR_CODIGO = U.USR_CODIGO WHERE US.USR_CODIGO = " + rs.getString("USR_CODIGO"));
					while (rs3.next()) 
						if (rs3.getString("USS_ADMINISTRADOR").equals("S"))
								u.setManagerOf(rs3.getString("SIS_CODIGO"));						
				}
			} finally {
				// All three result sets are closed together; rs2 and rs3 stay null when no user
				// row was found.
				DBConnection.close(rs, rs2, rs3);
			}
		} finally {
			sys.closeTempConnection(connection);
		}
		return u;
	}
	
	public WFRAccessUser getUser(String login, DBConnection db, int userCode, 
		char expiration, int days, Date lastAccess, boolean manager) throws Exception {
		WFRAccessUser u = null;
		// Builds the user without any query, using the login as the name too, and looks for a
		// group whose code equals the user code; a non-manager without that group is rejected with
		// WFRUserNotLogged.
		u = new WFRAccessUser(userCode, login, login, expiration, days, lastAccess);
		u.setRootManager(manager);
		WFRAccessGroup group = groups.get(String.valueOf(userCode));
		if (!manager && group == null) {
			throw new WFRUserNotLogged(ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT);
		}
		u.addGroup(group);
		return u;
	}
	
	public WFRAccessUser getUser(String login, int userCode, 
		char expiration, int days, Date lastAccess, boolean manager) throws Exception {
		WFRAccessUser u = null;
		u = new WFRAccessUser(userCode, login, login, expiration, days, lastAccess);
		u.setRootManager(manager);
		// Each call creates a new generated group: for example, login ana gives a group named
		// Groupana with the next code, such as 900001.
		int codGroup = this.addGroup("Group" + login);
		WFRAccessGroup grupo = groups.get(String.valueOf(codGroup));
		u.addGroup(grupo);
		return u;
	}
	
	public synchronized int addGroup(String description) throws Exception {
		// The instance lock guards the counter, and syncGroupsMap guards the map insert. The first
		// call returns 900001.
		groupGeneratedCode++;
		WFRAccessGroup group = new WFRAccessGroup(String.valueOf(groupGeneratedCode), description);
		synchronized (syncGroupsMap) {
			groups.put(String.valueOf(groupGeneratedCode), group);
		}
		return groupGeneratedCode;
	}
	
	public synchronized int addUser(int group, String login, String name, char type, int interval,
		Date lastInterval) throws Exception {
		userGeneratedCode++;
		WFRAccessUser user = new WFRAccessUser(userGeneratedCode, login, name, 
			type, interval, lastInterval);
		WFRAccessGroup g = null;
		// A group of -1 creates a personal group named Usuário plus the login; any other code must
		// already be loaded, or WFRException is thrown.
		if (group != -1){
			g = getGroup(String.valueOf(group));
			if (g == null)
				throw new WFRException(ExceptionMessage.ERROR_GROUP_NOT_FOUND, Integer.valueOf(group));
		} else {
			group = addGroup("Usuário " + login);
			g = getGroup(String.valueOf(group));
		}	
		g.addUser(user);
		user.addGroup(g);
		// A repeated login replaces the earlier user in the map.
		users.put(login, user);
		// Returns the group's code, not the generated user code.
		return Integer.parseInt(g.getCode());
	}

	public boolean hasUser(String login){
		return users.containsKey(login);
	}

	public boolean hasGroup(String name){
		// Linear scan by description, with an exact, case-sensitive match.
		Iterator i = groups.values().iterator();
		while (i.hasNext()) {
			WFRAccessGroup g = (WFRAccessGroup) i.next();
			if (g.getDescription().equals(name)) return true;
		}
		return false;
	}

	public boolean hasGroup(int code){
		// Looks up by code converted to text, so 42 becomes "42".
		return groups.containsKey(String.valueOf(code));
	}
	
	private void createGroups() throws Exception {
		// The maps are always created, so without FR_GRUPO they exist but stay empty. Only groups
		// of this system's real code are loaded.
		this.groups = new HashMap<String,WFRAccessGroup>();
		this.users = new HashMap<String, WFRAccessUser>();
		if(groupTable) {
			ResultSet rs = null;
			try {
				rs = this.db.getResultSetParameterized("SELECT * FROM FR_GRUPO WHERE SIS_CODIGO = ?", sys.getRealCode());
				while (rs.next()){
					WFRAccessGroup group = new WFRAccessGroup(rs.getString("GRP_CODIGO"), rs.getString("GRP_NOME"));
					this.groups.put(rs.getString("GRP_CODIGO"), group);
				}
			} finally {
				DBConnection.close(rs);
			}
		}
	}
	
	public void updateGroups(DBConnection db) throws Exception {
		// Runs under the static lock and builds the new map completely before reassigning the
		// field, so readers see either the old map or the full new one.
		synchronized (syncGroupsMap){
			if(groupTable) {
				DBConnection conn = sys.getAccessConnection(db);
				try {
					HashMap myGroups = new HashMap();
					ResultSet rs = null;
					try {
						rs = conn.getResultSetParameterized("SELECT * FROM FR_GRUPO WHERE SIS_CODIGO = ?", sys.getRealCode());
						while (rs.next()){
							WFRAccessGroup group = new WFRAccessGroup(rs.getString("GRP_CODIGO"), rs.getString("GRP_NOME"));
							myGroups.put(group.getCode(), group);
						}
						Iterator i = this.groups.values().iterator();
						while (i.hasNext()) {
							WFRAccessGroup wfrG = (WFRAccessGroup)i.next();
							// For codes still present, the existing object is kept, so the
							// permissions and users already attached to it survive. Codes gone
							// from FR_GRUPO are dropped.
							if (myGroups.containsKey(wfrG.getCode()))
								myGroups.put(wfrG.getCode(), wfrG);
						}
						this.groups = myGroups;
					} finally {
						DBConnection.close(rs);
					}
				} finally {
					sys.closeTempConnection(conn);
				}
			}
		}
	}
	
	// Preenche uma permissão de um grupo
	
	private void createOnePermNew(ResultSet rs) throws Exception {	
		WFRAccessPermission p = null;				
			
			// Rows for groups not loaded, or for which getInstance returns null, are ignored.
			WFRAccessGroup g = groups.get(rs.getString("GRP_CODIGO"));
			if (g == null) return;
			String form = rs.getString("FRM_CODIGO");
			String com = rs.getString("COM_CODIGO");
			String rel = rs.getString("REL_CODIGO");
			String mnu = rs.getString("MNU_CODIGO");		
			p = WFRAccessPermission.getInstance(this, form, com, rel, mnu);
			if (p == null) return;			
			p.setCode(rs.getInt("PER_CODIGO"));
			p.setEnabled(rs.getString("PER_HABILITADO"));
			p.setVisible(rs.getString("PER_VISUALIZAR"));
			// PER_EDITAR is inverted into read-only: S gives N, and any other value gives S.
			p.setReadOnly(rs.getString("PER_EDITAR").equals("S") ? "N" : "S");
			p.setInclude(rs.getString("PER_ADICIONAR"));	
			p.setDelete(rs.getString("PER_EXCLUIR"));			
			g.setPermission(p);
	}

	/** Habilita ou desabilita o log para o formulário informado */
	
	public void logForm(DBConnection db, String form, boolean log) throws Exception {				
		// Delegates with export set to false.
		logForm(db, form, log, false);
	}
	
	/** Habilita ou desabilita o log para o formulário informado */
	
	public void logForm(DBConnection db, String form, boolean log, boolean export) throws Exception {				
		// Reads the form and changes its log flag on the same access connection, released in
		// finally.
		DBConnection connection = sys.getAccessConnection(db);
		try {
			WFRForm f = sys.getForm(form, connection);		
			f.setLogable(log, export, connection);	
		} finally {
			sys.closeTempConnection(connection);
		}
	}
	
	/** Carrega as permissões dos grupos existentes */
	
	private void createPermissions() throws Exception {
		if(permissionTable) {
			ResultSet rs = null; 
			try {
				// Reads every FR_PERMISSAO row without a system filter; rows whose group was not
				// loaded for this system are dropped in createOnePermNew.
				rs = db.getResultSet("SELECT * FROM FR_PERMISSAO");
				while (rs.next())	
					createOnePermNew(rs);					
			} finally {
				DBConnection.close(rs);				
			}
		}
	}

	/** Realiza um log para uma operação efetuada */

	public int doLog(DBConnection db, WFRForm form, WFRData data, java.util.Date dataFullHora, char operation, 
		String user, StringBuffer log, int codLog) throws Exception {
		// Returns the log ID written or extended, or -1 when nothing was written; errors are
		// logged and rolled back, not rethrown.
		int result = -1;
		// The address is kept per call, so each row records its own client.
		String ipClient = data.getHtmlInterface().getRemoteAddress();
		// The database name comes from the connection's DataBase parameter and is used below only
		// to add a line to the log text.
		String databaseName = db.getWfreFile() != null ? db.getWfreFile().getParameter("DataBase") : null;
		DBConnection connection = sys.getAccessConnection(db);
		// Commits or rolls back only when this call started the transaction, so an outer
		// transaction is left to its owner.
		Boolean newTransaction = connection.startTransaction();
		try {
			// A codLog of -1 inserts a new row; any other value appends text to that existing row.
			if (codLog == -1) {
				ResultSet rs = data.getFormResultSet(form.getCodeStr());
				String keyName = "";
				String keyField = "";
				// Builds comma-separated key names and values: keys ID and SEQ with values 7 and 2
				// give ID,SEQ and 7,2. A key whose value cannot be read adds neither name nor
				// value.
				for (int i = 0; i < form.getPrimaryKeys().size(); i++) {
					if (keyName.length() != 0) {
						keyName += ",";
						keyField += ",";
					}
					try{
						keyField += rs.getString(form.getPrimaryKeys().get(i).toString());
						keyName += form.getPrimaryKeys().get(i).toString();
					} catch (Exception e){
					}
				}
				String components = "";
				String sql;
				// There are four statement variants: with or without LOG_IP, and with LOG_ID
				// supplied when the database does not generate it. The placeholder count matches
				// the params list below, which holds 10 to 12 entries.
				if(existColumnLogIp){
					if (logAutoincSupport)
						sql = "INSERT INTO FR_LOG_EVENT (LOG_DATA, LOG_HORA, LOG_CODFORM, " +
							"LOG_DESCFORM, LOG_OPERACAO, LOG_USUARIO, LOG_SISTEMA, LOG_CHAVE, " +
							"LOG_CHAVECONT, LOG_CONTEUDO,LOG_IP) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
					else 
						sql = "INSERT INTO FR_LOG_EVENT (LOG_ID, LOG_DATA, LOG_HORA, LOG_CODFORM, " +
							"LOG_DESCFORM, LOG_OPERACAO, LOG_USUARIO, LOG_SISTEMA, LOG_CHAVE, " +
							"LOG_CHAVECONT, LOG_CONTEUDO,LOG_IP) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
				}else{
					if (logAutoincSupport)
						sql = "INSERT INTO FR_LOG_EVENT (LOG_DATA, LOG_HORA, LOG_CODFORM, " +
							"LOG_DESCFORM, LOG_OPERACAO, LOG_USUARIO, LOG_SISTEMA, LOG_CHAVE, " +
							"LOG_CHAVECONT, LOG_CONTEUDO) VALUES(?,?,?,?,?,?,?,?,?,?)";
					else 
						sql = "INSERT INTO FR_LOG_EVENT (LOG_ID, LOG_DATA, LOG_HORA, LOG_CODFORM, " +
							"LOG_DESCFORM, LOG_OPERACAO, LOG_USUARIO, LOG_SISTEMA, LOG_CHAVE, " +
							"LOG_CHAVECONT, LOG_CONTEUDO) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
				}
				int index = -1;
				ArrayList params = new ArrayList(12);
				if (!logAutoincSupport){
					// A generator result that is not an Integer is parsed from its text.
					Object genID = connection.getGenID("GEN_LOG", "LOG_ID", "FR_LOG_EVENT");
					if (genID instanceof Integer)
						index = Integer.class.cast(genID).intValue();
					else
						index = Integer.parseInt(genID.toString());
					params.add(Integer.valueOf(index));
				}
				// Under centralized authentication the database name is appended to log, which
				// also changes the caller's StringBuffer.
				if (databaseName != null && Functions.stringToBoolean(sys.getAdvancedProperty("AutenticacaoCentralizada"))){
					if (log.length() > 0)
						log.append("\n");
					log.append("Banco de Dados\t\t" + databaseName);
				}
				// java.sql.Date carries the day, and the time goes to LOG_HORA as text formatted
				// under the hf lock.
				params.add(new Date(dataFullHora.getTime()));
				synchronized (hf) {
					params.add(hf.format(dataFullHora));
				}
				params.add(Integer.valueOf(form.getCode()));
				params.add(form.getDescription());
				params.add(String.valueOf(operation));
				params.add(user);
				params.add(sys.getRealCode());
				params.add(keyName);
				params.add(keyField);
				params.add(log.toString());	
				if(existColumnLogIp){
					params.add(ipClient);
				}
				params.trimToSize();
				// The key column is requested only when the database fills LOG_ID. A returned
				// Number becomes the result; otherwise index stays -1 in that mode.
				Object generatedKey = connection.execInsertStatement(sql, "FR_LOG_EVENT",
						logAutoincSupport ? "LOG_ID" : null, params, null);		
				if (logAutoincSupport && generatedKey != null
						&& generatedKey instanceof Number) {
					index = ((Number) generatedKey).intValue();
				}
				result = index;
			} else {
				// Existing content gets a newline and the new text: "a" plus "b" becomes "a\nb".
				// An empty log still rewrites the unchanged content, and a missing row leaves the
				// result at -1.
				ResultSet rs = connection.getResultSet("SELECT * FROM FR_LOG_EVENT WHERE " +
					"LOG_ID = " + codLog, 1);
				if(rs.next()) {
					String logI = rs.getString("LOG_CONTEUDO");
					logI = logI == null ? "" : logI;
					if (log.length() > 0) {
						logI += (logI.length() > 0 ? "\n" : "") + log.toString();
					}
					PreparedStatement ps = connection.getPreparedStatement("UPDATE FR_LOG_EVENT SET LOG_CONTEUDO = ? " +
						"WHERE LOG_ID = " + codLog);
					ps.setString(1, logI);
					connection.execStatement(ps);
					result = codLog;
				}
				DBConnection.close(rs);
			}
			if (newTransaction) connection.commitTransaction();
		} catch (Exception e){
			logger.error("SYSTEM", sys.getCode(), "Erro ao efetuar log", e);
			if (newTransaction) connection.rollbackTransaction();
		} finally {
			sys.closeTempConnection(connection);
		}
		return result;
	}
	
	/**
	 * @return boolean
	 * this method create the column 'LOG_IP'
	 */
	private boolean createColumnLogIp() throws Exception {
		// Adds LOG_IP as CHAR(20) in its own transaction on this instance's connection. Any
		// failure rolls back and returns false, and the statement is closed in every case.
		Statement st = this.db.getStatement();
		try {
			this.db.startTransaction();
			st.executeUpdate("ALTER TABLE FR_LOG_EVENT ADD LOG_IP CHAR (20)");
			this.db.commitTransaction();
			return true;
		} catch (Exception e) {
			this.db.rollbackTransaction();
			return false;
		} finally {
			try {
				st.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * These getters report the table checks made once in the constructor; they are not refreshed
	 * later.
	 */
	public boolean hasGroupTable() {
		return this.groupTable;
	}

	public boolean hasUserTable() {
		return this.userTable;
	}

	public boolean hasPermissionTable() {
		return this.permissionTable;
	}

	public boolean hasLogTable() {
		return this.logTable;
	}

}

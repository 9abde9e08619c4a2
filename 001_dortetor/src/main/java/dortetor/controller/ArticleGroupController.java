/*
 * Maps form-style property names and values onto an ArticleGroup, writes it through
 * named-parameter SQL, and loads it back by id. save picks the route: an unmodified group is
 * skipped. If global properties changed, a new group is first inserted centrally, an action
 * request is registered, and a copy is inserted into the NOM_UPDATE_ staging table tagged with
 * that request. Otherwise the central table is written directly. The insert and update helpers
 * return an ErrorState, and checkErrorState turns a nonzero code into NomenclatureEditException.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import dortetor.IConstants;
import dortetor.businessobjects.ArticleGroup;
import dortetor.businessobjects.ErrorState;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.ActionRequestException;
import dortetor.exception.NomenclatureEditException;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.ObjectHTMLUtils;

public class ArticleGroupController {
  /**
   * Both statements are String.format templates: %1$s is a table-name prefix, and %2$s/%3$s add
   * extra columns and placeholders. For example, the prefix "NOM_UPDATE_" targets
   * `NOM_UPDATE_ARTICLE_GROUP` and adds `ID`, `ACTION_REQUEST_ID` with :ID, :ACTION_REQUEST_ID.
   */
  private final static String 
  		
	  		INSERT_ARTICLE_GROUP_STMT = 
        		    "INSERT INTO `%1$sARTICLE_GROUP` ( \n" +
        		    " `NAME`, `MAX_OVERRATE`, \n" +
        		    " `DEFAULT_DISCOUNT`, `TICKET_GROUP`, \n" +
        		    " `DEFAULT_NZOK_DISCOUNT`, `CUSTOM_CARDS_DISCOUNT` %2$s) VALUES ( \n" +
        		    " :NAME, :MAX_OVERRATE, \n" +
        		    " :DEFAULT_DISCOUNT, :TICKET_GROUP, \n" +
        		    " :DEFAULT_NZOK_DISCOUNT, :CUSTOM_CARDS_DISCOUNT %3$s);",
        		    
  		    UPDATE_ARTICLE_GROUP_STMT = 
        		    "UPDATE `%1$sARTICLE_GROUP` SET \n" +
        		    " `NAME` = :NAME, \n" +
        		    " `MAX_OVERRATE` = :MAX_OVERRATE, \n" +
        		    " `DEFAULT_DISCOUNT` = :DEFAULT_DISCOUNT, \n" +
        		    " `TICKET_GROUP` = :TICKET_GROUP, \n" +
        		    " `DEFAULT_NZOK_DISCOUNT` = :DEFAULT_NZOK_DISCOUNT, \n" +
        		    " `CUSTOM_CARDS_DISCOUNT` = :CUSTOM_CARDS_DISCOUNT %2$s \n" +
        		    "WHERE `ID` = :ID;";
	  
  /**
   * Parallel to the array below: the label at index i translates the property name at index i, so
   * both arrays must keep the same length and order.
   */
  public static final String[] ARTICLE_GROUP_EN_PARAM_NAMES = new String[] { "Name", "MaxOverrate", "DefaultDiscount",
	  		                                                                       "DefaultNZOKDiscount", "TicketGroup", "CustomCardsDiscount" };
	  public static final String[] ARTICLE_GROUP_BG_PARAM_NAMES = new String[] { "Наименование", "Макс. надценка", "ТО в своб. продажби", 
	  		                                                                       "ТО в рецепти НЗОК", "Група кас. апарат", "ТО клиентски карти" };
	  
	  /**
	   * Linear search returning the first matching index, or -1 when the name is unknown; a null
	   * aName throws NullPointerException.
	   */
	  public static int getParamNameIndex(String aName) {
	  	int aRes = -1;
	  	for (int i = 0; i < ARTICLE_GROUP_EN_PARAM_NAMES.length; i++) {
	  		if (aName.equals(ARTICLE_GROUP_EN_PARAM_NAMES[i])) {
	  			aRes = i;
	  			break;
	  		}
	  	}
	  	return aRes;
	  }
	  
	  /**
	   * Unknown names come back unchanged. For example, "TicketGroup" finds index 4 and yields
	   * "Група кас. апарат", while "Foo" stays "Foo".
	   */
	  public static String getTranslatedParamName(String aName) {
	  	String aRes = aName;
	  	int aParamIndex = getParamNameIndex(aName);
	  	
	  	if (aParamIndex > -1) {
	  		aRes = ARTICLE_GROUP_BG_PARAM_NAMES[aParamIndex];
	  	}
	  	return aRes;
	  }

  /**
   * Returns "" on success and also for a name that matches no property, which is then silently
   * ignored. A validation failure from ObjectHTMLUtils is returned as "label : message" instead of
   * being thrown.
   */
  public static String setProperty(ArticleGroup aArticleGroup, String aName, String aValue) {
    String aRes = "";

    // Drops the first 12 characters, the length of "ArticleGroup", so "ArticleGroupName" becomes
    // "Name".
    if (aName.indexOf("ArticleGroup") > -1)
      aName = aName.substring(12);

    try {
      if (aName.equals("Name")) {
        aArticleGroup.setName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
        return aRes;
      }
      if (aName.equals("MaxOverrate")) {
        aArticleGroup.setMaxOverrate(ObjectHTMLUtils.checkFloat(aValue, 0.0f, -1.0f));
        return aRes;
      }
      if (aName.equals("DefaultDiscount")) {
        aArticleGroup.setDefaultDiscount(ObjectHTMLUtils.checkFloat(aValue, 0.0f, -1.0f));
        return aRes;
      }
      if (aName.equals("DefaultNZOKDiscount")) {
        aArticleGroup.setDefaultNZOKDiscount(ObjectHTMLUtils.checkFloat(aValue, 0.0f, -1.0f));
        return aRes;
      }
      if (aName.equals("TicketGroup")) {
        aArticleGroup.setTicketGroup(ObjectHTMLUtils.checkInt(aValue, 1, 4));
        return aRes;
      }
      if (aName.equals("CustomCardsDiscount")) {
        aArticleGroup.setCustomCardsDiscount(ObjectHTMLUtils.checkFloat(aValue, 0.0f, -1.0f));
        return aRes;
      }
    }
    catch (Exception e) {
      // Uses the already stripped name, so getTranslatedParamName can find its label.
      aRes = String.format("%1$s : %2$s", getTranslatedParamName(aName), e.getMessage());
    } 

    return aRes;
  }
  
	/**
	 * Float values are bound as strings built by concatenation, in Float.toString form such as
	 * "12.5". ID is bound only when aSetID is true, and ACTION_REQUEST_ID only when positive,
	 * matching the templates, which contain those placeholders only in those cases.
	 */
	private static void setArticleGroupStatementParams(final ArticleGroup   aArticleGroup,
			                                               final NamedParameterStatement nps,
			                                               final boolean    aSetID,
			                                               final int        aActionRequestID) throws SQLException {
		if (aSetID)
			nps.setInt("ID", aArticleGroup.getID());
		nps.setString("NAME", aArticleGroup.getName());
		nps.setString("MAX_OVERRATE", ""+aArticleGroup.getMaxOverrate());
		nps.setString("DEFAULT_DISCOUNT", ""+aArticleGroup.getDefaultDiscount());
		nps.setInt("TICKET_GROUP", aArticleGroup.getTicketGroup());
		nps.setString("DEFAULT_NZOK_DISCOUNT", ""+aArticleGroup.getDefaultNZOKDiscount());
		nps.setString("CUSTOM_CARDS_DISCOUNT", ""+aArticleGroup.getCustomCardsDiscount());
		
		if (aActionRequestID > 0)
			nps.setInt("ACTION_REQUEST_ID", aActionRequestID);
	}
	
	/**
	 * With a positive request id, the row goes to the staging table with the group's existing ID.
	 * Otherwise it goes to the central table, and the generated id is read back into the group.
	 * SQL errors are stored in the returned ErrorState, not thrown.
	 */
	private static ErrorState insertData(final ArticleGroup aArticleGroup, final Connection aConn, final int aActionRequestID) {
		ErrorState es = new ErrorState();

		try {
			final NamedParameterStatement nps = new NamedParameterStatement(aConn, String.format(
				INSERT_ARTICLE_GROUP_STMT,
				aActionRequestID > 0 ? "NOM_UPDATE_" : "",
						aActionRequestID > 0 ? ", `ID`, `ACTION_REQUEST_ID` " : "",
								aActionRequestID > 0 ? ", :ID, :ACTION_REQUEST_ID " : ""));
			try {

			setArticleGroupStatementParams(aArticleGroup, nps, aActionRequestID > 0, aActionRequestID);

			nps.executeUpdate();

			// Get article group ID.
			if (aActionRequestID <= 0)
				aArticleGroup.setID(DatabaseConnector.getLastID(aConn));
			} finally {
				// Runs whether or not the insert or the ID lookup fails, so the statement is
				// always released.
				nps.close();
			}
			
		} catch (SQLException e) {
			es.fillData(e);
		}

		return es;
	}

	/**
	 * ID is always bound because the WHERE clause needs it. With a positive request id, the
	 * staging table is updated and its ACTION_REQUEST_ID is reassigned too.
	 */
	private static ErrorState updateData(final ArticleGroup aArticleGroup, final Connection aConn, final int aActionRequestID) {
		ErrorState es = new ErrorState();

		try {
			final NamedParameterStatement nps = new NamedParameterStatement(aConn, String.format(
				UPDATE_ARTICLE_GROUP_STMT,
						aActionRequestID > 0 ? "NOM_UPDATE_" : "",
			  			aActionRequestID > 0 ? ", `ACTION_REQUEST_ID` = :ACTION_REQUEST_ID" : ""));
			try {
			
		  setArticleGroupStatementParams(aArticleGroup, nps, true, aActionRequestID);

			nps.executeUpdate();
			} finally {
				nps.close();
			}

		} catch (SQLException e) {
			es.fillData(e);
		}

		return es;
	}
	
  /**
   * Any nonzero error code counts as failure and is raised with the whole ErrorState.
   */
  public static void checkErrorState(ErrorState es) throws NomenclatureEditException {
    if (es.getErrorCode() != 0) 
      throw new NomenclatureEditException(es);
  }
  
  private static void insertArticleGroup(ArticleGroup aArticleGroup, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
  	checkErrorState(insertData(aArticleGroup, aConn, aActionRequestID));
  }
  
  private static void updateArticleGroup(ArticleGroup aArticleGroup, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
  	checkErrorState(updateData(aArticleGroup, aConn, aActionRequestID));
  }

  /**
   * Request id 0 selects the unprefixed central table; isNew chooses between insert and update.
   */
  public static void saveToCentralNom(ArticleGroup aArticleGroup, Connection aConn) throws NomenclatureEditException {
    if (aArticleGroup.isNew()) 
    	insertArticleGroup(aArticleGroup, aConn, 0);
    else 
      updateArticleGroup(aArticleGroup, aConn, 0);
  }
  
  /**
   * Always inserts a staging row, even for an edit, carrying the group's current ID.
   */
  public static void saveToUpdateRequestDataTables(ArticleGroup aArticleGroup, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
  	insertArticleGroup(aArticleGroup, aConn, aActionRequestID);
  }

  public static void save(ArticleGroup aArticleGroup, int aAppUserId, Connection aConn) throws NomenclatureEditException {
    if (aArticleGroup.isModified() == false) {
    	return;
    }
    
    // Action type: 1 - insert, 2 - edit, 3 - delete.
    int aActionID = aArticleGroup.isNew() ? IConstants.ACTION_REQUEST_INSERT : IConstants.ACTION_REQUEST_UPDATE;
    int aActionRequestId = 0;
    try {
	  	// For a new group, the central insert runs first so that getID() holds the generated id
	  	// before the request is registered. The last argument is false here, because aActionID is
	  	// only insert or update.
	  	if (aArticleGroup.isGlobalPropertiesModified()) {
	  		if (aActionID == IConstants.ACTION_REQUEST_INSERT)
	  			saveToCentralNom(aArticleGroup, aConn);
	  		
	  		aActionRequestId = ActionRequestController.registerArticleGroupActionRequest(aActionID, 
	  				                                                                         aArticleGroup.getID(),
	  				                                                                         aAppUserId,
	  				                                                                         aConn,
	  				                                                                         aActionID == IConstants.ACTION_REQUEST_DELETE);
	  		
	  		saveToUpdateRequestDataTables(aArticleGroup, aConn, aActionRequestId);
	  	}
	  	else
	  		saveToCentralNom(aArticleGroup, aConn);
    }
    catch (Exception e) {
    	// Any failure, including a NomenclatureEditException from the calls above, is rewrapped
    	// with only its message.
    	throw new NomenclatureEditException(e.getMessage());
    }
  }
  
  /**
   * The group is reset first, so an id with no row leaves a reset object and returns early. The
   * finally block still closes the result set.
   */
  public static void load(ArticleGroup aArticleGroup, int aID, Connection aConn) throws NomenclatureLoadException {
	  try {
  	  aArticleGroup.reset();
  	  ResultSet aResultSet = DatabaseConnector.openSQL("select * from `article_group` ag where ag.id = " + Integer.toString(aID), aConn);
  	  try {
  	  if (aResultSet.next()) 
	  		loadFromResultSet(aArticleGroup, aResultSet);
  	  else
  	  	return;
  	  
  	  // Clearing both flags makes a freshly loaded group count as unmodified, so save does nothing
  	  // until a property changes.
  	  aArticleGroup.setModified(false);
  	  aArticleGroup.setGlobalPropertiesModified(false);
  	  } finally {
  	  	// The statement is taken before the result set is closed, then closed as well so it is not
  	  	// left open.
  	  	Statement aStatement = aResultSet.getStatement();
  	  	aResultSet.close();
  	  	if (aStatement != null)
  	  		aStatement.close();
  	  }
	  } catch (Exception e) {
		throw new NomenclatureLoadException(e.getMessage());
	  }
  }
  
  /**
   * Reads the lower-case column names of `article_group`; a null name becomes "" through
   * DBAdapter.checkString.
   */
  private static void loadFromResultSet(ArticleGroup aArticleGroup, ResultSet aResultSet) throws SQLException {
  	aArticleGroup.setID(aResultSet.getInt("id"));
  	aArticleGroup.setName(DBAdapter.checkString(aResultSet.getString("name")));
  	aArticleGroup.setMaxOverrate(aResultSet.getFloat("max_overrate"));
  	aArticleGroup.setDefaultDiscount(aResultSet.getFloat("default_discount"));
  	aArticleGroup.setDefaultNZOKDiscount(aResultSet.getFloat("default_nzok_discount"));
  	aArticleGroup.setTicketGroup(aResultSet.getInt("ticket_group"));
  	aArticleGroup.setCustomCardsDiscount(aResultSet.getFloat("custom_cards_discount"));
  }
  
	/**
	 * The id is concatenated into the SQL text; the result is whatever getSQLValue returns for
	 * that query.
	 */
	public static String getArticleGroupName(final int aArticleGroupID, final Connection aConn) {
		return DatabaseConnector.getSQLValue("select name from article_group where id = " + aArticleGroupID, 
			                                 aConn);
	}
	
  public static void delete(final int aArticleGroupID, 
  		                      final int aAppUserId,
                            final Connection aConn) throws ActionRequestException {
  	
  	// checkDeleteRequest returning false means a delete of this group is already requested. The
  	// message then names the group and the "Групи стоки" nomenclature.
  	if (ActionRequestController.checkDeleteRequest(IConstants.ARTICLE_GROUP_NOM_ID, aArticleGroupID, aConn) == false) {
  		throw new ActionRequestException("Грешка при заявка за промяна на номенклатура:\n" + 
  		                                 String.format("Изтриването на позицията %1$s \nот номенклатура на %2$s вече е заявено!",
  		                                 getArticleGroupName(aArticleGroupID, aConn),
  		                                 "Групи стоки"));
  	}

    // Nothing is deleted here; only a delete action request is registered.
    ActionRequestController.registerArticleGroupActionRequest(IConstants.ACTION_REQUEST_DELETE, 
    		                                                      aArticleGroupID,
    		                                                      aAppUserId,
    		                                                      aConn, 
    		                                                      true);
  }
  
}

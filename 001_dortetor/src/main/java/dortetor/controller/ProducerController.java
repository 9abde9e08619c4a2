/*
 * Persists, loads and edits Producer records, routing user saves through an action-request
 * workflow. save chooses insert or update, writes new producers straight to the central producer
 * table through saveToCentralNom, registers an action request with ActionRequestController, then
 * copies the producer into nom_update_producer tagged with that request id. insertData and
 * updateData format one SQL template with a table prefix and extra columns, bind fields through
 * setProducerStatementParams, and return failures as an ErrorState that checkErrorState turns into
 * NomenclatureEditException. setProperty applies one named form value to a Producer, and the
 * parallel English and Bulgarian name arrays translate field names for its error messages.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import dortetor.IConstants;
import dortetor.businessobjects.ErrorState;
import dortetor.businessobjects.Producer;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.ActionRequestException;
import dortetor.exception.NomenclatureEditException;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.DBUtils;
import dortetor.myutils.ObjectHTMLUtils;

public class ProducerController {

    /**
     * Format slots: %1$s is the table prefix (empty or "nom_update_"), %2$s appends extra column
     * names after is_active and %3$s the matching named placeholders, so the three must agree with
     * each other and with what setProducerStatementParams binds.
     */
    public static final String INSERT_PRODUCER_STMT = "insert into %1$sproducer ( \n"
                                                    + "address, bank_account, bank_code, bank_name, bulstat, email, iban_bank_account, \n"
                                                    + "iban_bank_code, iban_vat_account, tax_no, tel, vat_id, name, is_active %2$s \n"
                                                    + ") values ( \n"
                                                    + ":address, :bank_account, :bank_code, :bank_name, :bulstat, :email, :iban_bank_account, \n"
                                                    + ":iban_bank_code, :iban_vat_account, :tax_no, :tel, :vat_id, :name, :is_active %3$s \n"
                                                    + "); \n";

    /**
     * %1$s is the table prefix and %2$s an optional extra assignment after is_active; the row is
     * matched by :id, so the producer's id must be bound.
     */
    public static final String UPDATE_PRODUCER_STMT = "update %1$sproducer set \n"
                                                    + "address = :address, bank_account = :bank_account, bank_code = :bank_code, bank_name = :bank_name, \n"
                                                    + "bulstat = :bulstat, email = :email, iban_bank_account = :iban_bank_account, \n"
                                                    + "iban_bank_code = :iban_bank_code, iban_vat_account = :iban_vat_account, tax_no = :tax_no, \n"
                                                    + "tel = :tel, vat_id = :vat_id, name = :name, is_active = :is_active %2$s \n"
                                                    + "where id = :id;";

    /**
     * Binds every producer column by name; aSetID adds :id and a positive aActionRequestID adds
     * :action_request_id, so callers must pass flags matching the placeholders in the SQL they
     * formatted.
     */
    private static void setProducerStatementParams (Producer aProducer, NamedParameterStatement nps, boolean aSetID, int aActionRequestID) throws SQLException{
    if (aSetID){
         nps.setInt ("id", aProducer.getID());
    }
    nps.setString ("address", aProducer.getAddress());
    nps.setString ("bank_account", aProducer.getBankAccount());
    nps.setString ("bank_code", aProducer.getBankCode());
    nps.setString ("bank_name", aProducer.getBankName());
    nps.setString ("bulstat", aProducer.getBulstat());
    nps.setString ("email", aProducer.getEmail());
    nps.setString ("iban_bank_account", aProducer.getIbanBankAccount());
    nps.setString ("iban_bank_code", aProducer.getIbanBankCode());
    nps.setString ("iban_vat_account", aProducer.getIbanVatAccount());
    nps.setString ("tax_no", aProducer.getTaxNo());
    nps.setString ("tel", aProducer.getTel());
    nps.setString ("vat_id", aProducer.getVatID());

    nps.setString ("name", aProducer.getName());
    // is_active is stored as the single character from DBAdapter.boolChar, the same column load
    // reads back through DBAdapter.boolValue.
    nps.setString ("is_active", Character.toString(DBAdapter.boolChar(aProducer.isActive())));

    if (aActionRequestID > 0){
        nps.setInt ("action_request_id", aActionRequestID);
    }

  }

    /**
     * With aActionRequestID 0 it inserts into producer and lets the database assign the id; with 5
     * the statement targets nom_update_producer, appends id and action_request_id, and binds the
     * producer's existing id and 5. Exceptions are captured in the returned ErrorState, not
     * thrown.
     */
    private static ErrorState insertData (Producer aProducer, Connection aConn,
                                                                         int aActionRequestID){
        ErrorState es = new ErrorState();
        NamedParameterStatement nps = null;

        try{
                nps = new NamedParameterStatement (
                       aConn, String.format (INSERT_PRODUCER_STMT, (aActionRequestID > 0 ? "nom_update_" : ""),
                                                                    (aActionRequestID > 0 ? ", id, action_request_id " : ""),
                                                                    (aActionRequestID > 0 ? ", :id, :action_request_id " : ""))
                                                               );
                setProducerStatementParams (aProducer, nps, aActionRequestID > 0, aActionRequestID);
                nps.executeUpdate();
                // Only the central insert creates a new id; the request copy keeps the id the
                // producer already carries.
                if (aActionRequestID <= 0){
                    aProducer.setID (DatabaseConnector.getLastID(aConn));
                }
        }
        catch(Exception e){
            es.fillData(e);
        }
        finally{
            // Close failures are ignored so the caller sees the ErrorState from the insert itself.
            if (nps != null){
                try{
                    nps.close();
                }
                catch (Exception e){
                }
            }
        }
        return es;
    }

    /**
     * Same pattern as insertData for an update keyed by :id; errors go into the returned
     * ErrorState rather than propagating.
     */
    private static ErrorState updateData (Producer aProducer, Connection aConn, int aActionRequestID){

          ErrorState es = new ErrorState();
          NamedParameterStatement nps = null;

          try{
                          nps = new NamedParameterStatement (
                               aConn, String.format (UPDATE_PRODUCER_STMT, (aActionRequestID > 0 ? "NOM_UPDATE_" : ""),
                                                                        (aActionRequestID > 0 ? ", `ACTION_REQUEST_ID` = :ACTION_REQUEST_ID" : "")));
                          setProducerStatementParams (aProducer, nps, true, aActionRequestID);
                          nps.executeUpdate();
          }
          catch (Exception e){
              es.fillData(e);
          }
          finally{
              if (nps != null){
                  try{
                      nps.close();
                  }
                  catch (Exception e){
                  }
              }
          }
          return es;
    }

    /**
     * A nonzero error code becomes a NomenclatureEditException; code 0 means success and the
     * method returns quietly.
     */
    public static void checkErrorState(ErrorState es) throws NomenclatureEditException{
       if (es.getErrorCode() != 0){
           throw new NomenclatureEditException (es);
       }
    }

    private static void insertProducer (Producer aProducer, Connection aConn, int aActionRequestID)
                                                                     throws NomenclatureEditException{
        checkErrorState (insertData (aProducer, aConn, aActionRequestID));
    }

    private static void updateProducer (Producer aProducer, Connection aConn, int aActionRequestID)
                                                                      throws NomenclatureEditException{
        checkErrorState (updateData (aProducer, aConn, aActionRequestID));
    }

    /**
     * isNew picks insert or update; passing 0 keeps both on the unprefixed table without request
     * columns.
     */
    public static void saveToCentralNom(Producer aProducer, Connection aConn) throws NomenclatureEditException{
           if (aProducer.isNew()){
               insertProducer (aProducer, aConn, 0);
           }
           else{
               updateProducer (aProducer, aConn, 0);
           }
    }

    /**
     * Always inserts into nom_update_producer, so each call adds a row holding the producer's id
     * and the request id.
     */
    public static void saveToUpdateRequestDataTables (Producer aProducer, Connection aConn, int aActionRequestID)
                                                                                throws NomenclatureEditException{
           insertProducer (aProducer, aConn, aActionRequestID);
    }

    /**
     * Unmodified producers are skipped. An insert first writes the central row so the producer has
     * an id to register the request against; an update leaves the central row untouched and only
     * stores the new values with the request. Any failure is rethrown as a new
     * NomenclatureEditException carrying only the message.
     */
    public static void save(Producer aProducer, int aAppUserId, Connection aConn) throws NomenclatureEditException{
        if (!aProducer.isModified()){
            return;
        }
        int aActionID = aProducer.isNew() ? IConstants.ACTION_REQUEST_INSERT : IConstants.ACTION_REQUEST_UPDATE;
        int aActionRequestId = 0;
        try{
            //Save a new producer to the central nomenclature
            if (aActionID == IConstants.ACTION_REQUEST_INSERT){
              saveToCentralNom(aProducer, aConn);
            }
            //Register the user action request and store the producer data for it.
            aActionRequestId = ActionRequestController.registerProducerActionRequest(aActionID, aProducer.getID(), aAppUserId, aConn, aActionID == IConstants.ACTION_REQUEST_DELETE);
            saveToUpdateRequestDataTables(aProducer, aConn, aActionRequestId);
          }
        catch (Exception e){
            throw new NomenclatureEditException(e.getMessage());
        }
    }

    /**
     * Reads columns by name from the current row; each string column passes through
     * DBAdapter.checkString before reaching its setter.
     */
    private static void loadFromResultSet (Producer aProducer, ResultSet aResultSet) throws SQLException{
          aProducer.setID (aResultSet.getInt ("id"));
          aProducer.setAddress (DBAdapter.checkString(aResultSet.getString ("address")));
          aProducer.setBankAccount (DBAdapter.checkString(aResultSet.getString ("bank_account")));
          aProducer.setBankCode (DBAdapter.checkString(aResultSet.getString ("bank_code")));
          aProducer.setBankName (DBAdapter.checkString(aResultSet.getString ("bank_name")));
          aProducer.setBulstat (DBAdapter.checkString(aResultSet.getString ("bulstat")));
          aProducer.setEmail (DBAdapter.checkString(aResultSet.getString ("email")));
          aProducer.setIbanBankAccount (DBAdapter.checkString(aResultSet.getString ("iban_bank_account")));
          aProducer.setIbanBankCode (DBAdapter.checkString(aResultSet.getString ("iban_bank_code")));
          aProducer.setIbanVatAccount (DBAdapter.checkString(aResultSet.getString ("iban_vat_account")));
          aProducer.setTaxNo (DBAdapter.checkString(aResultSet.getString ("tax_no")));
          aProducer.setTel (DBAdapter.checkString(aResultSet.getString ("tel")));
          aProducer.setVatID (DBAdapter.checkString(aResultSet.getString ("vat_id")));
          aProducer.setName (DBAdapter.checkString(aResultSet.getString ("name")));
          aProducer.setActive (DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString ("is_active"))));
    }

    /**
     * The producer is reset before querying, so when no row has aID it comes back in its reset
     * state without an error; on success the modified flag is cleared, so a following save skips
     * it until it is edited.
     */
    public static void load (Producer aProducer, int aID, Connection aConn) throws NomenclatureLoadException{
        ResultSet aResultSet = null;
        try{
            aProducer.reset(); //just clear the data.
            //Now load the producer
            aResultSet = DatabaseConnector.openSQL ("select * from producer p where p.id = " + Integer.toString(aID), aConn);
            if (!aResultSet.next()){
                return;
            }
            loadFromResultSet (aProducer, aResultSet);
            aProducer.setModified(false);
        }
        catch (Exception e){
            throw new NomenclatureLoadException (e.getMessage());
        }
        finally{
            // Runs for the early return too, so the result set is closed on every path.
            DBUtils.closeResultSet(aResultSet);
        }
    }

    /**
     * Index-aligned with PRODUCER_BG_PARAM_NAMES: entry i in one is the label for entry i in the
     * other, so both must keep the same order and length; the values are the field names
     * setProperty accepts.
     */
    public static final String[] PRODUCER_EN_PARAM_NAMES = {"Name", "Address", "Tel", "Email", "Bulstat", "VatID", "BankName",
                                                          "BankAccount", "BankCode", "IBANBankCode", "IBANBankAccount", "IBANVatAccount",
                                                          "IsActiveParam"};

    public static final String[] PRODUCER_BG_PARAM_NAMES = {"Наименование", "Адрес", "Телефон", "E-mail", "ЕИК", "ИН по ДДС",
                                                          "Банка", "Банкова сметка", "Код на банката",
                                                          "IBAN - Банков код", "IBAN - сметка", "IBAN - ДДС сметка", "Активен"};

    /**
     * Linear search returning the position of aName among the English names, or -1 when absent;
     * "Tel" gives 2.
     */
    public static int getParamNameIndex (String aName){
         int aRes = -1;
         for(int i = 0; i < PRODUCER_EN_PARAM_NAMES.length; i++){
             if (aName.equals(PRODUCER_EN_PARAM_NAMES[i])){
                 aRes = i;
                 break;
             }
         }
         return aRes;
    }

    /**
     * Unknown names come back unchanged; "Bulstat" gives index 4 and so the Bulgarian label at
     * index 4.
     */
    public static String getTranslatedParamName (String aName){
        String aRes = aName;
        int aParamIndex = getParamNameIndex (aName);
        if (aParamIndex > -1){
            aRes = PRODUCER_BG_PARAM_NAMES[aParamIndex];
        }
        return aRes;
    }

    /**
     * Returns an empty string on success or for an unrecognised name, otherwise a "label :
     * message" string from the translated field name and the exception, so callers detect errors
     * by a non-empty result. Each text field passes through ObjectHTMLUtils.checkStringSp with its
     * own arguments before being set.
     */
    public static String setProperty(Producer aProducer, String aName, String aValue){
        String aRes = "";
        // When the name contains "Producer", its first eight characters are dropped, so
        // "ProducerEmail" becomes "Email".
        if (aName.indexOf("Producer") > -1){
            aName = aName.substring(8);
        }
        try{
        if (aName.equals("Name")){
            aProducer.setName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
            return aRes;
        }
        if (aName.equals("Address")){
            aProducer.setAddress(ObjectHTMLUtils.checkStringSp(aValue, -1, 20));
            return aRes;
        }
        if (aName.equals("Tel")){
            aProducer.setTel(ObjectHTMLUtils.checkStringSp(aValue, -1, 20));
            return aRes;
        }
        if (aName.equals("Email")){
            aProducer.setEmail(ObjectHTMLUtils.checkStringSp(aValue, -1, 50));
             return aRes;
        }
        if (aName.equals("Bulstat")){
            aProducer.setBulstat(ObjectHTMLUtils.checkStringSp(aValue, -1, 10));
             return aRes;
        }
        if (aName.equals("VatID")){
            aProducer.setVatID(ObjectHTMLUtils.checkStringSp(aValue, -1, 20));
             return aRes;
        }
        if (aName.equals("BankName")){
            aProducer.setBankName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
             return aRes;
        }
        if (aName.equals("BankAccount")){
            aProducer.setBankAccount(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
             return aRes;
        }
        if (aName.equals("BankCode")){
            aProducer.setBankCode(ObjectHTMLUtils.checkStringSp(aValue, -1, 8));
             return aRes;
        }
       if (aName.equals("IBANBankCode")){
            aProducer.setIbanBankCode(ObjectHTMLUtils.checkStringSp(aValue, -1, 8));
             return aRes;
        }
       if (aName.equals("IBANBankAccount")){
            aProducer.setIbanBankAccount(ObjectHTMLUtils.checkStringSp(aValue, -1, 22));
             return aRes;
        }
       if (aName.equals("IBANVatAccount")){
            aProducer.setIbanVatAccount(ObjectHTMLUtils.checkStringSp(aValue, -1, 22));
             return aRes;
        }
       // Only the exact value "1" marks the producer active; any other string clears it.
       if (aName.equals("IsActiveParam")){
            aProducer.setActive (aValue.equals("1"));
             return aRes;
        }
      }
      catch (Exception e){
          // Uses the prefix-stripped name, so the translation lookup can find it.
          aRes = String.format ("%1$s : %2$s", getTranslatedParamName(aName),  e.getMessage());
          return aRes;
      }
        return aRes;
    }

    /**
     * Returns whatever DatabaseConnector.getSQLValue yields for the name column of the row with
     * this id.
     */
    public static String getProducerName (int aProducerID, Connection aConn){
        return DatabaseConnector.getSQLValue ("select name from producer where id = " +Integer.toString(aProducerID), aConn);
    }

    /**
     * Fails with an ActionRequestException, quoting the producer's name from getProducerName, when
     * checkDeleteRequest reports a pending delete; otherwise it only registers a delete request
     * and removes no row itself.
     */
    public static void delete (int aProducerID, int aAppUserId, Connection aConn) throws ActionRequestException{
        //Refuse if deleting this producer has already been requested.
        if (!ActionRequestController.checkDeleteRequest(IConstants.PRODUCER_NOM_ID, aProducerID, aConn)){
            throw new ActionRequestException ("Грешка при заявка за промяна на номенклатура:\n" +
                                              String.format("Изтриването на позицията %1$s \nот номенклатура на %2$s вече е заявено!",
                                                             getProducerName (aProducerID, aConn), "Производители"));
        }
        //Register the delete action request.
        ActionRequestController.registerProducerActionRequest (IConstants.ACTION_REQUEST_DELETE, aProducerID, aAppUserId, aConn, true);
    }

   }

/*
 * Reads, validates and writes supplier records whose changes go through action requests.
 * setProperty copies named form fields into a Supplier. save then checks that the sticker is free
 * in SUPPLIER and in unprocessed requests, inserts a new supplier straight into SUPPLIER to get
 * its ID, registers an action request and copies the supplier into NOM_UPDATE_SUPPLIER under that
 * request. Both SQL templates serve either table: format arguments add the NOM_UPDATE_ prefix and
 * the ID/ACTION_REQUEST_ID columns only when the request ID is above zero. load, delete and the
 * small query helpers read a supplier or request its removal by ID.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import dortetor.IConstants;
import dortetor.businessobjects.ErrorState;
import dortetor.businessobjects.Supplier;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.ActionRequestException;
import dortetor.exception.NomenclatureEditException;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.DBUtils;
import dortetor.myutils.ObjectHTMLUtils;

public class SupplierController {

	/**
	 * %1$s is the table prefix, and %2$s/%3$s append extra columns and their placeholders. With
	 * request ID 7 the row goes to NOM_UPDATE_SUPPLIER with ", ID, ACTION_REQUEST_ID" added, so
	 * the copy keeps the supplier's existing ID. With 0 the row goes to SUPPLIER and the database
	 * assigns the ID.
	 */
	public static final String INSERT_SUPPLIER_STMT = "INSERT INTO %1$sSUPPLIER \n" +
			"(STICKER, NAME, DISCOUNT_METHOD, ADDRESS, \n" +
			"TEL, EMAIL, IS_TAX_REGISTERED, TAX_NO, BULSTAT, \n" +
			"BANK_NAME, BANK_ACCOUNT, BRANCH_NO, BANK_ADDRESS, \n" +
			"BANK_CODE, PHARMACY_CODE, IBAN_BANK_CODE, IBAN_BANK_ACCOUNT, \n" +
			"IBAN_VAT_ACCOUNT, VAT_ID, IS_NZOK_SUPPLIER %2$s) VALUES ( \n" +
			":STICKER, :NAME, :DISCOUNT_METHOD, :ADDRESS, \n" +
			":TEL, :EMAIL, :IS_TAX_REGISTERED, :TAX_NO, :BULSTAT, \n" +
			":BANK_NAME, :BANK_ACCOUNT, :BRANCH_NO, :BANK_ADDRESS, \n" +
			":BANK_CODE, :PHARMACY_CODE, :IBAN_BANK_CODE, :IBAN_BANK_ACCOUNT, \n" +
			":IBAN_VAT_ACCOUNT, :VAT_ID, :IS_NZOK_SUPPLIER %3$s);";	
	
	/**
	 * %1$s is the table prefix and %2$s an optional ACTION_REQUEST_ID assignment; the target row
	 * is always chosen by :ID, so ID must be bound.
	 */
	public static final String UPDATE_SUPPLIER_STMT = "UPDATE %1$sSUPPLIER SET \n" +
			"STICKER = :STICKER, \n" +
			"NAME = :NAME, \n" +
			"DISCOUNT_METHOD = :DISCOUNT_METHOD, \n" +
			"ADDRESS = :ADDRESS, \n" +
			"TEL = :TEL, \n" +
			"EMAIL = :EMAIL, \n" +
			"IS_TAX_REGISTERED = :IS_TAX_REGISTERED, \n" +
			"TAX_NO = :TAX_NO, \n" +
			"BULSTAT = :BULSTAT, \n" +
			"BANK_NAME = :BANK_NAME, \n" +
			"BANK_ACCOUNT = :BANK_ACCOUNT, \n" +
			"BRANCH_NO = :BRANCH_NO, \n" +
			"BANK_ADDRESS = :BANK_ADDRESS, \n" +
			"BANK_CODE = :BANK_CODE, \n" +
			"PHARMACY_CODE = :PHARMACY_CODE, \n" +
			"IBAN_BANK_CODE = :IBAN_BANK_CODE, \n" +
			"IBAN_BANK_ACCOUNT = :IBAN_BANK_ACCOUNT, \n" +
			"IBAN_VAT_ACCOUNT = :IBAN_VAT_ACCOUNT, \n" +
			"VAT_ID = :VAT_ID, \n" +
			"IS_NZOK_SUPPLIER = :IS_NZOK_SUPPLIER %2$s \n" +
			"WHERE ID = :ID;";
	
	/**
	 * Positionally parallel to SUPPLIER_BG_PARAM_NAMES (19 entries each) and spelled like the keys
	 * setProperty compares against. A new field must go into both arrays at the same index, or
	 * error messages will show the wrong label.
	 */
	public static final String[] SUPPLIER_EN_PARAM_NAMES = new String[] {"Name", "Sticker", "Address", "Tel", "Email", 
		"Bulstat", "VatID", "BankName", "BankAccount", "BranchNo", "BankAddress", "BankCode", 
		"IBANBankCode", "IBANBankAccount", "IBANVatAccount", "PharmacyCode", "IsTaxRegisteredParam",
		"DiscountMethod", "IsNZOKSupplierParam"};
	
	/**
	 * Labels shown to the user in setProperty error messages, looked up by the index of the
	 * matching English name.
	 */
	public static final String[] SUPPLIER_BG_PARAM_NAMES = new String[] {"Наименование", "Стикер", "Адрес", "Телефон", "E-mail", 
			"ЕИК", "ИН по ДДС", "Име на банката", "Банкова сметка", "Банков клон", "Адрес на банката", "Код на банката", 
			"IBAN - Банков код", "IBAN - Сметка", "IBAN - ДДС сметка", "Код на аптеката", "Регистриран по ДДС",
			"Метод за изчисление на търговска отстъпка при доставките", "Активен по НЗОК"};
	
	/**
	 * Linear, case-sensitive search that returns the first matching index or -1, so "Tel" gives 3
	 * and "tel" gives -1; a null name throws NullPointerException.
	 */
	public static int getParamNameIndex(String aName){
		int aRes = -1;
		for (int i = 0; i < SUPPLIER_EN_PARAM_NAMES.length; i++){
			if (aName.equals(SUPPLIER_EN_PARAM_NAMES[i])){
				aRes = i;
				break;
			}
		}
		return aRes;
	}
	
	/**
	 * Unknown names come back unchanged, so an error message then shows the raw key instead of a
	 * label.
	 */
	public static String getTranslatedParamName(String aName){
		String aRes = aName;
		int aParamIndex = getParamNameIndex(aName);
		if (aParamIndex > -1){
			aRes = SUPPLIER_BG_PARAM_NAMES[aParamIndex];
		}
		return aRes;
	}
	
	/**
	 * Returns "" on success, and also for a name that matches no branch. Any exception thrown
	 * while converting or setting becomes a returned "label : message" string, so callers must
	 * check the result rather than catch.
	 */
	public static String setProperty(Supplier aSupplier, String aName, String aValue){
		String aRes = "";
		// Whenever "Supplier" occurs anywhere in the name, the first eight characters are dropped,
		// so "SupplierTel" becomes "Tel".
		if (aName.indexOf("Supplier") > -1){
			aName = aName.substring(8); 
		}
		try {
			if (aName.equals("Name")){
				aSupplier.setName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
			}
			else if (aName.equals("Sticker")){
				aSupplier.setSticker(ObjectHTMLUtils.checkStringSp(aValue, -1, 2));
			}
			else if (aName.equals("Address")){
				aSupplier.setAddress(ObjectHTMLUtils.checkStringSp(aValue, -1, 200));
			}
			else if (aName.equals("Tel")){
				aSupplier.setTel(ObjectHTMLUtils.checkStringSp(aValue, -1, 20));
			}
			else if (aName.equals("Email")){
				aSupplier.setEmail(ObjectHTMLUtils.checkStringSp(aValue, -1, 50));
			}
			else if (aName.equals("Bulstat")){
				aSupplier.setBulstat(ObjectHTMLUtils.checkStringSp(aValue, -1, 10));
			}
			else if (aName.equals("VatID")){
				aSupplier.setVatID(ObjectHTMLUtils.checkStringSp(aValue, -1, 20));
			}
			else if (aName.equals("BankName")){
				aSupplier.setBankName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
			}
			else if (aName.equals("BankAccount")){
				aSupplier.setBankAccount(ObjectHTMLUtils.checkStringSp(aValue, -1, 10));
			}
			else if (aName.equals("BranchNo")){
				aSupplier.setBranchNo(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
			}
			else if (aName.equals("BankAddress")){
				aSupplier.setBankAddress(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
			}
			else if (aName.equals("BankCode")){
				aSupplier.setBankCode(ObjectHTMLUtils.checkStringSp(aValue, -1, 8));
			}
			else if (aName.equals("IBANBankCode")){
				aSupplier.setIbanBankCode(ObjectHTMLUtils.checkStringSp(aValue, -1, 8));
			}
			else if (aName.equals("IBANBankAccount")){
				aSupplier.setIbanBankAccount(ObjectHTMLUtils.checkStringSp(aValue, -1, 22));
			}
			else if (aName.equals("IBANVatAccount")){
				aSupplier.setIbanVatAccount(ObjectHTMLUtils.checkStringSp(aValue, -1, 22));
			}
			else if (aName.equals("PharmacyCode")){
				aSupplier.setPharmacyCode(ObjectHTMLUtils.checkInt(aValue, 0, -1));
			}
			else if (aName.equals("IsTaxRegisteredParam")){
				// Only the exact string "1" gives true, and "0", "" or "T" give false. A null
				// value throws inside the try and is reported as an error string.
				aSupplier.setTaxRegistered(aValue.equals("1"));
			}
			else if (aName.equals("DiscountMethod")){
				aSupplier.setDiscountMethod(ObjectHTMLUtils.checkInt(aValue, 0, -1));
			}
			else if (aName.equals("IsNZOKSupplierParam")){
				aSupplier.setNZOKSupplier(aValue.equals("1"));
			}
		}
		catch(Exception e){
			// Uses the stripped name, so a failing "SupplierTel" yields "Телефон : " followed by
			// the exception message.
			aRes = String.format("%1$s : %2$s", getTranslatedParamName(aName), e.getMessage());
		}
		return aRes;
	}
	
	/**
	 * Binds exactly the placeholders the formatted SQL contains: ID only when aSetID,
	 * ACTION_REQUEST_ID only for a request ID above zero. Binding a name the statement lacks, or
	 * leaving one out, would break execution. Flags are stored as the single character from
	 * DBAdapter.boolChar.
	 */
	private static void setSupplierStatementParams (Supplier aSupplier, NamedParameterStatement nps, boolean aSetID, int aActionRequestID) throws SQLException{
		if (aSetID){
			nps.setInt("ID", aSupplier.getID());
		}
		nps.setString("STICKER", aSupplier.getSticker());
		nps.setString("NAME", aSupplier.getName());
		nps.setInt("DISCOUNT_METHOD", aSupplier.getDiscountMethod());
		nps.setString("ADDRESS", aSupplier.getAddress());
		nps.setString("TEL", aSupplier.getTel());
		nps.setString("EMAIL", aSupplier.getEmail());
		nps.setString("IS_TAX_REGISTERED", Character.toString(DBAdapter.boolChar(aSupplier.isTaxRegistered())));
		nps.setString("TAX_NO", aSupplier.getTaxNo());
		nps.setString("BULSTAT", aSupplier.getBulstat());
		nps.setString("BANK_NAME", aSupplier.getBankName());
		nps.setString("BANK_ACCOUNT", aSupplier.getBankAccount());
		nps.setString("BRANCH_NO", aSupplier.getBranchNo());
		nps.setString("BANK_ADDRESS", aSupplier.getBankAddress());
		nps.setString("BANK_CODE", aSupplier.getBankCode());
		nps.setInt("PHARMACY_CODE", aSupplier.getPharmacyCode());
		nps.setString("IBAN_BANK_CODE", aSupplier.getIbanBankCode());
		nps.setString("IBAN_BANK_ACCOUNT", aSupplier.getIbanBankAccount());
		nps.setString("IBAN_VAT_ACCOUNT", aSupplier.getIbanVatAccount());
		nps.setString("VAT_ID", aSupplier.getVatID());
		nps.setString("IS_NZOK_SUPPLIER", Character.toString(DBAdapter.boolChar(aSupplier.isNZOKSupplier())));
		if (aActionRequestID > 0){
			nps.setInt("ACTION_REQUEST_ID", aActionRequestID);
		}
	}
	
	/**
	 * Errors are captured in the returned ErrorState instead of thrown, and the statement is
	 * closed in every case.
	 */
	private static ErrorState insertData(Supplier aSupplier, Connection aConn, int aActionRequestID){
		ErrorState es = new ErrorState();
		NamedParameterStatement nps = null;
		try{
			nps = new NamedParameterStatement(aConn, 
					String.format(INSERT_SUPPLIER_STMT, 
							(aActionRequestID > 0) ? "NOM_UPDATE_" : "",
							(aActionRequestID > 0)?", ID, ACTION_REQUEST_ID ":"",
							(aActionRequestID > 0)?", :ID, :ACTION_REQUEST_ID ":""));
			setSupplierStatementParams(aSupplier, nps, (aActionRequestID > 0), aActionRequestID);
			nps.executeUpdate();
			// Only a central insert reads back the generated ID, using getLastID on the same
			// connection. save depends on this ID being set before it registers the request;
			// request rows reuse the ID already on the supplier.
			if (aActionRequestID <= 0){
				aSupplier.setID(DatabaseConnector.getLastID(aConn));
			}
		}
		catch (Exception e){
			es.fillData(e);
		}
		finally{
			closeStatement(nps);
		}
		return es;
	}
	
	/**
	 * Always binds ID, since the template's WHERE clause needs it; failures go into the returned
	 * ErrorState.
	 */
	private static ErrorState updateData(Supplier aSupplier, Connection aConn, int aActionRequestID) {
		ErrorState es = new ErrorState();
		NamedParameterStatement nps = null;
		try {
			nps = new NamedParameterStatement(aConn, String.format(UPDATE_SUPPLIER_STMT, (aActionRequestID > 0)?"NOM_UPDATE_":"", (aActionRequestID > 0)?", `ACTION_REQUEST_ID` = :ACTION_REQUEST_ID":""));
			setSupplierStatementParams(aSupplier, nps, true, aActionRequestID);
			nps.executeUpdate();
		} catch (Exception e) {
			es.fillData(e);
		} finally {
			closeStatement(nps);
		}
		return es;
	}
	
	/**
	 * Any non-zero error code becomes a NomenclatureEditException built from the whole ErrorState.
	 */
	public static void checkErrorState(final ErrorState es) throws NomenclatureEditException{
		if (es.getErrorCode() != 0){
			throw new NomenclatureEditException(es);
		}
	}
	
	private static void insertSupplier(final Supplier aSupplier, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
		checkErrorState(insertData(aSupplier, aConn, aActionRequestID));				
	}

	private static void updateSupplier(final Supplier aSupplier, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
		checkErrorState(updateData(aSupplier, aConn, aActionRequestID));				
	}
	
	/**
	 * Writes to the SUPPLIER table itself, because request ID 0 selects no prefix: a new supplier
	 * is inserted and an existing one updated by ID.
	 */
	public static void saveToCentralNom(Supplier aSupplier, Connection aConn) throws NomenclatureEditException{
		if (aSupplier.isNew()){
			insertSupplier(aSupplier, aConn, 0);
		}
		else{
			updateSupplier(aSupplier, aConn, 0);
		}
	}
	
	/**
	 * Always inserts, so each request gets its own NOM_UPDATE_SUPPLIER row, even when it describes
	 * an edit to an existing supplier.
	 */
	public static void saveToUpdateRequestDataTables(final Supplier aSupplier, Connection aConn, int aActionRequestID) throws NomenclatureEditException{
		insertSupplier(aSupplier, aConn, aActionRequestID);
	}
	
	/**
	 * Returns true when the sticker is free, and an empty sticker is always accepted. An ID above
	 * -1 excludes that supplier's own row, so saving it again does not clash with itself. If
	 * supplier 5 holds "AB", checking "AB" for ID 5 counts 0 and returns true, while ID 6 counts 1
	 * and returns false.
	 */
	public static boolean checkSupplierSticker(String aSticker, int aSupplierID, Connection aConn) throws NomenclatureEditException{
		boolean aRes = false;
		if (aSticker.equals("")){
			return true;
		}
		String aSQL = String.format("SELECT COUNT(*) TOTAL_COUNT FROM SUPPLIER WHERE (STICKER = :STICKER) %1$s", aSupplierID > -1 ? " AND (ID != :ID) " : "");
		NamedParameterStatement nps = null;
		try{
			nps = new NamedParameterStatement(aConn, aSQL);
			nps.setString("STICKER", aSticker);
			if (aSupplierID > -1){
				nps.setInt("ID", aSupplierID);
			}
			ResultSet rs = nps.executeQuery();
			// COUNT(*) always yields exactly one row, so the result of next() is not checked.
			rs.next();
			aRes = rs.getInt("TOTAL_COUNT") == 0;
			rs.close();
			return aRes;
		}
		catch (SQLException e){
			e.printStackTrace();
			// The SQL cause is printed and replaced by a generic message, so callers see only that
			// the check failed.
			throw new NomenclatureEditException("Грешка при проверка за използване на стикер!");
		}
		finally{
			closeStatement(nps);
		}
	}
	
	/**
	 * Counts only unprocessed requests (IS_PROCESSED = 'F') whose stored sticker matches,
	 * excluding rows with the supplier's own ID. As in checkSupplierSticker, an empty sticker is
	 * always accepted.
	 */
	public static boolean checkSupplierStickerActRequestPending(String aSticker, int aSupplierID, Connection aConn) throws NomenclatureEditException{
		boolean aRes = false;
		if (aSticker.equals("")){
			return true;
		}
		String aSQL = String.format("select \n " +
		" count(*) TOTAL_COUNT \n" +
		"from action_request ar \n" +
		"inner join nom_update_supplier nus on (nus.ACTION_REQUEST_ID = ar.id) \n" +
		"where \n" +
		"  (ar.IS_PROCESSED = 'F') and \n" +
		"  (ar.NOM_ID = 3) and \n" +
		"  (nus.STICKER = :STICKER) %1$s ",	aSupplierID > -1 ? " AND (nus.ID != :ID) " : "");
		NamedParameterStatement nps = null;
		try{
			nps = new NamedParameterStatement(aConn, aSQL);
			nps.setString("STICKER", aSticker);
			if (aSupplierID > -1){
				nps.setInt("ID", aSupplierID);
			}
			ResultSet rs = nps.executeQuery();
			rs.next();
			aRes = rs.getInt("TOTAL_COUNT") == 0;
			rs.close();
			return aRes;
		}
		catch (SQLException e){
			e.printStackTrace();
			throw new NomenclatureEditException("Грешка при проверка за използване на стикер!");
		}
		finally{
			closeStatement(nps);
		}
	}
	
	/**
	 * Checks the SUPPLIER table first and then pending requests; the first conflict throws with
	 * its own message.
	 */
	public static void checkSupplierAttributes(Supplier aSupplier, Connection aConn) throws NomenclatureEditException{
		if (!checkSupplierSticker(aSupplier.getSticker(), aSupplier.getID(), aConn)){
			throw new NomenclatureEditException("Въведеният стикер вече се използва в друга позиция от номенклатурата!");
		}
		if (!checkSupplierStickerActRequestPending(aSupplier.getSticker(), aSupplier.getID(), aConn)){
			throw new NomenclatureEditException("Въведеният стикер вече се използва в заявка за редакция на номенклатурата!");
		}
	}

	/**
	 * The sticker check runs even for an unmodified supplier, which then returns without writing
	 * anything. A new supplier is inserted into SUPPLIER first, so it has an ID when the request
	 * is registered and copied. An existing supplier's SUPPLIER row is not touched here; the edit
	 * waits in the request tables. Any failure is rethrown with only its message.
	 */
	public static void save(Supplier aSupplier, int aAppUserId, Connection aConn) throws NomenclatureEditException {
		checkSupplierAttributes(aSupplier, aConn);
		if (!aSupplier.isModified()){ 
			return;
		}
		int aActionID = aSupplier.isNew() ? IConstants.ACTION_REQUEST_INSERT : IConstants.ACTION_REQUEST_UPDATE;
		int aActionRequestId = 0;
		try {			
			if (aActionID == IConstants.ACTION_REQUEST_INSERT){
				saveToCentralNom(aSupplier, aConn);
			}
			// добавяне на данни към Request-a
			aActionRequestId = ActionRequestController.registerSupplierActionRequest(aActionID, aSupplier.getID(), aAppUserId, aConn, (aActionID == IConstants.ACTION_REQUEST_DELETE));			
			// Добавяне/Редактиране на данните за настройки по конкретния номенклатурен елемент
			saveToUpdateRequestDataTables(aSupplier, aConn, aActionRequestId);
		}
		catch (Exception e){
			throw new NomenclatureEditException(e.getMessage());
		}
	}
	
	/**
	 * Resets the supplier first, so an unknown ID returns silently and leaves the supplier in its
	 * reset state. Errors are rethrown as NomenclatureLoadException with only the message, and the
	 * result set is closed in every case.
	 */
	public static void load(Supplier aSupplier, int aID, Connection aConn) throws NomenclatureLoadException{
		ResultSet aResultSet = null;
		try	{
			aSupplier.reset();
			aResultSet = DatabaseConnector.openSQL("select * from `supplier` s where s.id = " + Integer.toString(aID), aConn);
			if (!aResultSet.next()){
				return;
			}
			loadFromResultSet(aSupplier, aResultSet);
			// Cleared after filling, so the values just loaded count as unchanged and save skips
			// writing them unless they are edited again.
			aSupplier.setModified(false);
		}
		catch (Exception e){
			throw new NomenclatureLoadException(e.getMessage());
			}
		finally{
			DBUtils.closeResultSet(aResultSet);
		}
	}
	
	/**
	 * Close failures are only printed, never thrown, so they cannot hide the outcome of the call
	 * whose finally block closes the statement.
	 */
	private static void closeStatement(NamedParameterStatement nps){
		if (nps != null){
			try{
				nps.close();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads columns by name from a select of all columns. Text values pass through
	 * DBAdapter.checkString and the two flags through DBAdapter.boolValue, the reverse of the
	 * boolChar encoding used when saving.
	 */
	private static void loadFromResultSet(Supplier aSupplier, ResultSet aResultSet) throws SQLException{
		aSupplier.setID(aResultSet.getInt("id"));
		aSupplier.setAddress(DBAdapter.checkString(aResultSet.getString("address")));
		aSupplier.setBankAccount(DBAdapter.checkString(aResultSet.getString("bank_account")));
		aSupplier.setBankAddress(DBAdapter.checkString(aResultSet.getString("bank_address")));
		aSupplier.setBankCode(DBAdapter.checkString(aResultSet.getString("bank_code")));
		aSupplier.setBankName(DBAdapter.checkString(aResultSet.getString("bank_name")));
		aSupplier.setBranchNo(DBAdapter.checkString(aResultSet.getString("branch_no")));
		aSupplier.setBulstat(DBAdapter.checkString(aResultSet.getString("bulstat")));
		aSupplier.setDiscountMethod(aResultSet.getInt("discount_method"));
		aSupplier.setEmail(DBAdapter.checkString(aResultSet.getString("email")));
		aSupplier.setIbanBankAccount(DBAdapter.checkString(aResultSet.getString("iban_bank_account")));
		aSupplier.setIbanBankCode(DBAdapter.checkString(aResultSet.getString("iban_bank_code")));
		aSupplier.setIbanVatAccount(DBAdapter.checkString(aResultSet.getString("iban_vat_account")));
		aSupplier.setName(DBAdapter.checkString(aResultSet.getString("name")));
		aSupplier.setPharmacyCode(aResultSet.getInt("pharmacy_code"));
		aSupplier.setSticker(DBAdapter.checkString(aResultSet.getString("sticker")));
		aSupplier.setTaxNo(DBAdapter.checkString(aResultSet.getString("tax_no")));
		aSupplier.setTaxRegistered(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_tax_registered"))));
		aSupplier.setTel(DBAdapter.checkString(aResultSet.getString("tel")));
		aSupplier.setVatID(DBAdapter.checkString(aResultSet.getString("vat_id")));
		aSupplier.setNZOKSupplier(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_nzok_supplier"))));
	}
	
	/**
	 * Returns whatever DatabaseConnector.getSQLValue yields for the name column of that ID.
	 */
	public static String getSupplierName(int aSupplierID, Connection aConn){
		return DatabaseConnector.getSQLValue("select name from supplier where id = " + aSupplierID, aConn);
	}
	
	/**
	 * Throws when checkDeleteRequest returns false, which the message reports as a deletion
	 * already requested. Otherwise it only registers a delete request; this method does not remove
	 * the SUPPLIER row.
	 */
	public static void delete(int aSupplierID, int aAppUserId, Connection aConn) throws ActionRequestException{
		if (!ActionRequestController.checkDeleteRequest(IConstants.SUPPLIER_NOM_ID, aSupplierID, aConn)){
			throw new ActionRequestException("Грешка при заявка за промяна на номенклатура:\n" + 
					String.format("Изтриването на позицията %1$s \nот номенклатура на %2$s вече е заявено!", 
							getSupplierName(aSupplierID, aConn),
							"Доставчици"));
		}
		ActionRequestController.registerSupplierActionRequest(IConstants.ACTION_REQUEST_DELETE, aSupplierID, aAppUserId, aConn, true);
	}

	/**
	 * Функция за проверка дали доставчик с дадения шифър съществува.
	 * @param aSupplierID - Шифър на проверявания доставчик.
	 * @param aConn - Connection to the server.
	 * @return true, ако доставчикът съществува, иначе - false;
	 */
	public static boolean getSupplierExists(final int aSupplierID, Connection aConn){
		String aStr = DatabaseConnector.getSQLValue(String.format("select id from supplier where id = %1$d;", aSupplierID), aConn);
		// A missing row gives an empty string, which is mapped to "0" so parsing succeeds and the
		// result is false. For an existing ID 12 the value "12" parses to 12 and gives true.
		aStr = aStr.equals("") ? "0" : aStr;
		if (Integer.parseInt(aStr) > 0){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Converts the stored flag the same way loadFromResultSet does, returning false or true from
	 * DBAdapter.boolValue.
	 */
	public static  boolean getSupplierIsTaxRegistered(int aSupplierID,Connection aConn){
		return DBAdapter.boolValue(DBAdapter.checkString(DatabaseConnector.getSQLValue("select is_tax_registered from supplier where id = " + aSupplierID, 
				aConn)));
	}
	
	/**
	 * Returns the supplier's ID when the row exists and throws otherwise. When aDelTypeID is 2 it
	 * also requires is_nzok_supplier = 'T', throwing if that flag is not set. Both result sets are
	 * closed in the finally block whether or not a check failed.
	 */
	public static int checkSupplierValidity(final int aSupplierID, final int aDelTypeID, Connection aConn) throws SQLException, Exception{
		int aRes = -1;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try{
		rs = DatabaseConnector.openSQL(
				"select id from supplier where id = " + aSupplierID, aConn);
		if (rs.next()){
			aRes = rs.getInt("id");
		}
		else{
			throw new Exception("Невалиден код на доставчик!");
		}
		
		if (aDelTypeID == 2){
			rs1 = DatabaseConnector.openSQL(String.format("select id from supplier where (id = %1$d) and (is_nzok_supplier = 'T');", aSupplierID), aConn);
			if (!rs1.next()){
				throw new Exception("Доставчикът не е активен по НЗОК!");
			}
		}
		}
		finally{
			DBUtils.closeResultSet(rs1);
			DBUtils.closeResultSet(rs);
		}
		
		return aRes;
	}
	
}

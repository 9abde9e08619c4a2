/*
 * Moves supply deliveries between Delivery objects and the delivery_central, delivery_item_central
 * and parcel tables, and supports editing them item by item. load and save read and write a header
 * plus its items, while setProperty applies form values to the header and returns a
 * Bulgarian-labelled error text when one is rejected. Quantities are kept as integers in an
 * article's atomic unit; quantityToString and getQuantityFromString convert them to and from
 * slash-separated counts across the article's measures. The price methods fill the
 * DeliveryPriceCalculation held by the delivery, which assignDeliveryPriceCalc installs, from the
 * supplier, the article and the item being edited. Row IDs number the in-memory item list and grow
 * by one from the last item.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dortetor.businessobjects.Article;
import dortetor.businessobjects.Delivery;
import dortetor.businessobjects.DeliveryItem;
import dortetor.businessobjects.DeliveryPriceCalculation;
import dortetor.businessobjects.GeneralOptions;
import dortetor.businessobjects.Measure;
import dortetor.businessobjects.MyJSONObject;
import dortetor.businessobjects.STRING_CONTENT_TYPE;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.DebugUtils;
import dortetor.myutils.MathUtils;
import dortetor.myutils.MyStringUtils;
import dortetor.myutils.ObjectHTMLUtils;

public class DeliveryController {
  
  /**
   * Expects rs already positioned on a delivery_central row and does not move the cursor; the
   * is_taxed and is_rebate flags are stored as strings and converted through DBAdapter.boolValue.
   */
  public static void loadHeaderFromResultSet (Delivery aDelivery, ResultSet rs) throws SQLException {
    aDelivery.setID(rs.getInt("id"));
    aDelivery.setDocumentNo(rs.getInt("document_no"));
    aDelivery.setDelDate(rs.getDate("del_date"));
    aDelivery.setInvoiceNo(DBAdapter.checkString(rs.getString("invoice_no")));
    aDelivery.setInvoiceDate(rs.getDate("invoice_date"));
    aDelivery.setSupplierID(rs.getInt("supplier_id"));
    aDelivery.setDelTypeID(rs.getInt("del_type_id"));
    aDelivery.setTaxed(DBAdapter.boolValue(rs.getString("is_taxed")));
    aDelivery.setRebate(DBAdapter.boolValue(rs.getString("is_rebate")));
    aDelivery.setSupplierDiscount(rs.getDouble("supplier_discount"));
    aDelivery.setSpecialFormNo(DBAdapter.checkString(rs.getString("special_form_no")));
    aDelivery.setSpecialFormDate(rs.getDate("special_form_date"));
    aDelivery.setUserID(rs.getInt("user_id"));
  }

  // Items keep their quantity in atomic units; the article (with its measures) is loaded for the grid.
  public static void loadItemFromResultSet (DeliveryItem aItem, ResultSet rs, Connection aConn) throws Exception {
    aItem.setID(rs.getInt("id"));
    aItem.setDeliveryID(rs.getInt("delivery_id"));
    aItem.setArticleID(rs.getInt("articleid"));
    // The article ID must be set on the line above, because the article is loaded by that ID with
    // further queries on the same connection while rs is still open.
    ArticleController.load(aItem.getArticle(), aItem.getArticleID(), aConn);
    aItem.setParcelID(rs.getInt("parcel_id"));
    aItem.setParcelNo(DBAdapter.checkString(rs.getString("parcel_no")));
    aItem.setExpiryDate(rs.getDate("expiry_date"));
    aItem.setMeasureID(rs.getInt("measure_id"));
    aItem.setQuantity(rs.getInt("quantity"));
    aItem.setBuyPrice(rs.getDouble("buy_price"));
    aItem.setSupplierUnitPrice(rs.getDouble("supplier_unit_price"));
    aItem.setSupplierDiscount(rs.getDouble("supplier_discount"));
    aItem.setOverrate(rs.getDouble("overrate"));
    aItem.setSalePrice(rs.getDouble("sale_price"));
    aItem.setShelfID(rs.getInt("shelf_id"));
  }

  /**
   * Resets the delivery first, so if no header row matches the ID the header stays in its reset
   * state and the item query still runs. Any exception is rethrown as a plain Exception that
   * carries only its message, or the stack text when the message is empty, so the caller never
   * sees the original exception type.
   */
  public static void load (Delivery aDelivery, int aDeliveryID, Connection aConn) throws Exception {
    aDelivery.reset();
    ResultSet rs; 
    try {
      rs = DatabaseConnector.openSQL("select * from delivery_central where id = "+aDeliveryID, aConn);
      if (rs.next()) loadHeaderFromResultSet(aDelivery,rs);
      rs.getStatement().close();
      NamedParameterStatement nps = new NamedParameterStatement(aConn,
        "select dic.*, p.parcel_no, p.expiry_date from delivery_item_central dic \n"+
        "left outer join parcel p on (p.id = dic.parcel_id) and (p.pharm_id = 0) \n"+
        "where dic.delivery_id = :delivery_id order by dic.id;");
      nps.setInt("delivery_id", aDeliveryID);
      rs = nps.executeQuery();
      while (rs.next()) {
        DeliveryItem aItem = new DeliveryItem(aDelivery);
        loadItemFromResultSet(aItem, rs, aConn);
        // Items are appended in id order, so each gets the last row ID plus one, giving 1, 2, 3
        // and so on.
        aItem.setRowID(getMaxRowID(aDelivery) + 1);
        aDelivery.getDeliveryItems().add(aItem);
      }
      rs.getStatement().close();
  } catch (Exception e) {
    String aErrorMessage = e.getMessage();
    if (aErrorMessage == null || aErrorMessage.equals("")) aErrorMessage=DebugUtils.stack2string(e);
    throw new Exception(aErrorMessage);
  }
  }

  /**
   * Binds the twelve named parameters used in save's field list, but not id. Dates go in as
   * yyyy-MM-dd strings, flags as the single character from DBAdapter.boolChar, and the discount as
   * a two-decimal string.
   */
  private static void setHeaderStatementParams(Delivery aDelivery, NamedParameterStatement nps) throws SQLException {
    nps.setInt("document_no", aDelivery.getDocumentNo());
    nps.setString("del_date", ObjectHTMLUtils.getFormattedDate(aDelivery.getDelDate(), "yyyy-MM-dd"));
    nps.setString("invoice_no", aDelivery.getInvoiceNo());
    nps.setString("invoice_date", ObjectHTMLUtils.getFormattedDate(aDelivery.getInvoiceDate(), "yyyy-MM-dd"));
    nps.setInt("supplier_id", aDelivery.getSupplierID());
    nps.setInt("del_type_id", aDelivery.getDelTypeID());
    nps.setString("is_taxed", Character.toString(DBAdapter.boolChar(aDelivery.isTaxed())));
    nps.setString("is_rebate", Character.toString(DBAdapter.boolChar(aDelivery.isRebate())));
    nps.setString("supplier_discount", MathUtils.rnd2(aDelivery.getSupplierDiscount())+"");
    nps.setString("special_form_no", aDelivery.getSpecialFormNo());
    nps.setString("special_form_date", ObjectHTMLUtils.getFormattedDate(aDelivery.getSpecialFormDate(), "yyyy-MM-dd"));
    nps.setInt("user_id", aDelivery.getUserID());
  }

  /**
   * Stores the header in delivery_central (insert for a new delivery, update otherwise) and
   * replaces its items in delivery_item_central. An item without a parcel (ParcelID -1) gets a
   * new central parcel row (pharm_id 0; an empty number is stored as null).
   */
  public static void save (Delivery aDelivery, int aAppUserId, Connection aConn) throws SQLException {
    // The header always records the user who saves it, whatever user ID was loaded before.
    aDelivery.setUserID(aAppUserId);
    String aFields = "document_no = :document_no, del_date = :del_date, invoice_no = :invoice_no, invoice_date = :invoice_date, \n"+
      "supplier_id = :supplier_id, del_type_id = :del_type_id, is_taxed = :is_taxed, is_rebate = :is_rebate, \n"+
      "supplier_discount = :supplier_discount, special_form_no = :special_form_no, special_form_date = :special_form_date, user_id = :user_id";
    // The same field list serves both forms; a new delivery gets an insert, any other delivery an
    // update keyed by id.
    NamedParameterStatement nps = new NamedParameterStatement(aConn, aDelivery.isNew() ?
      "insert into delivery_central set "+aFields+";" : "update delivery_central set "+aFields+" where id = :id;");
    setHeaderStatementParams(aDelivery, nps);
    if (!aDelivery.isNew()) nps.setInt("id", aDelivery.getID());
    nps.executeUpdate();
    // The generated ID has to be read right after the header insert, before any other insert on
    // this connection, because every item row below uses it as delivery_id.
    if (aDelivery.isNew()) aDelivery.setID(DatabaseConnector.getLastID(aConn));
    nps.close();

    // Items are replaced wholesale: all stored rows for this delivery are deleted and the current
    // list is inserted again, so item ids in the table change on every save. Parcels created by
    // earlier saves are not removed, and save itself neither begins nor commits a transaction.
    nps = new NamedParameterStatement(aConn, "delete from delivery_item_central where delivery_id = :delivery_id;");
    nps.setInt("delivery_id", aDelivery.getID());
    nps.executeUpdate();
    nps.close();
    for (DeliveryItem aItem : aDelivery.getDeliveryItems()) {
      // ParcelID -1 marks an item with no parcel yet. A central parcel row is inserted and its new
      // ID is written back into the item, so a later save of the same delivery reuses it instead
      // of inserting another parcel.
      if (aItem.getParcelID() == -1) {
        nps = new NamedParameterStatement(aConn,
          "insert into parcel (pharm_id, article_id, parcel_no, expiry_date) values (0, :article_id, :parcel_no, :expiry_date);");
        nps.setInt("article_id", aItem.getArticleID());
        // Calls equals on the parcel number, so the item must hold a non-null string here.
        nps.setString("parcel_no", aItem.getParcelNo().equals("") ? null : aItem.getParcelNo());
        nps.setString("expiry_date", aItem.getExpiryDate() == null ? null : ObjectHTMLUtils.getFormattedDate(aItem.getExpiryDate(), "yyyy-MM-dd"));
        nps.executeUpdate();
        aItem.setParcelID(DatabaseConnector.getLastID(aConn));
        nps.close();
      }
      nps = new NamedParameterStatement(aConn,
        "insert into delivery_item_central (delivery_id, articleid, parcel_id, measure_id, quantity, buy_price, \n"+
        "supplier_unit_price, supplier_discount, overrate, sale_price, shelf_id) values (:delivery_id, :articleid, :parcel_id, \n"+
        ":measure_id, :quantity, :buy_price, :supplier_unit_price, :supplier_discount, :overrate, :sale_price, :shelf_id);");
      nps.setInt("delivery_id", aDelivery.getID());
      nps.setInt("articleid", aItem.getArticleID());
      nps.setInt("parcel_id", aItem.getParcelID());
      nps.setInt("measure_id", aItem.getMeasureID());
      nps.setInt("quantity", aItem.getQuantity());
      // Prices and discounts are rounded with MathUtils.rnd2 and bound as strings.
      nps.setString("buy_price", MathUtils.rnd2(aItem.getBuyPrice())+"");
      nps.setString("supplier_unit_price", MathUtils.rnd2(aItem.getSupplierUnitPrice())+"");
      nps.setString("supplier_discount", MathUtils.rnd2(aItem.getSupplierDiscount())+"");
      nps.setString("overrate", MathUtils.rnd2(aItem.getOverrate())+"");
      nps.setString("sale_price", MathUtils.rnd2(aItem.getSalePrice())+"");
      nps.setInt("shelf_id", aItem.getShelfID());
      nps.executeUpdate();
      nps.close();
    }
  }

  /**
   * Numbers are counted per delivery type: the next number is the largest existing DOCUMENT_NO for
   * this type plus one, or 1 when the type has none because coalesce yields 0. Example: type 2
   * deliveries numbered 5 and 9 give 10. The type ID must be set before the call.
   */
  public static void generateDeliveryDocNo (Delivery aDelivery, Connection aConn) {
      aDelivery.setDocumentNo(Integer.parseInt(
         DatabaseConnector.getSQLValue(
       String.format(
       
  "select \n"+
 "  coalesce(max(dc.`DOCUMENT_NO`), 0) max_document_no \n"+
 "from delivery_central dc \n"+
 "where dc.`DEL_TYPE_ID` = %1$d ",
       aDelivery.getDelTypeID()),      
   
         aConn
     ))+1); 
  }
  
  
  //&****************** Парараметри *********************
   public static final String[] DELIVERY_EN_PARAM_NAMES = {
    "DocumentNo",
    "DelDate",
    "InvoiceNo",
    "InvoiceDate",
    "SupplierIDParam",
    "IsTaxedParam", 
    "IsRebateParam",    
    "SupplierDiscount",  
    "SpecialFormNo", 
    "SpecialFormDate"   
  };
  
  /**
   * Parallel to DELIVERY_EN_PARAM_NAMES by index, both with ten entries; getTranslatedParamName
   * depends on the two arrays keeping the same order.
   */
  public static final String[] DELIVERY_BG_PARAM_NAMES = {
    "Доставка номер",    
    "Доставка дата",
    "Фактура номер",
    "Фактура дата",    
    "Доставчик",
    "Данъчна фактура", 
    "Доставка с рабат", 
    "ТО за доставката", 
    "Номер на специален формуляр",
    "Дата на специален формуляр"
  };
  
  /**
   * Linear search for an exact match; returns -1 when the name is not listed.
   */
  public static int getParamNameIndex(String aName) {
    int aRes = -1;
    for (int i = 0; i < DELIVERY_EN_PARAM_NAMES.length; i++) {
      if (aName.equals(DELIVERY_EN_PARAM_NAMES[i])) {
        aRes = i;
        break;
      }
    }
    return aRes;
  }
  
  /**
   * Returns the Bulgarian label at the matching index, or the input unchanged. Example: DelDate is
   * at index 1 and becomes "Доставка дата".
   */
  public static String getTranslatedParamName(String aName) {
    String aRes = aName;
    int aParamIndex = getParamNameIndex(aName);
    if (aParamIndex > -1) {
      aRes = DELIVERY_BG_PARAM_NAMES[aParamIndex];
    }
    return aRes;
  }
  
  /**
   * Returns an empty string on success and also for names it does not handle. On a rejected value
   * it returns "label : message" built from the exception text.
   */
  public static String setProperty(Delivery aDelivery, String aName, String aValue, Connection aConn) {
    String aRes = "";
    // When the name contains Delivery, its first eight characters are dropped, which turns
    // DeliveryDelDate into DelDate.
    if (aName.indexOf("Delivery")>-1) aName = aName.substring(8);
    try {
      if (aName.equals("DocumentNo")) {
        aDelivery.setDocumentNo(ObjectHTMLUtils.checkInt(aValue, 1, -1));
       
      } else if (aName.equals("DelDate")) {
        aDelivery.setDelDate(ObjectHTMLUtils.checkDate(aValue, -1, -1));
        
      } else if (aName.equals("InvoiceNo")) {
        aDelivery.setInvoiceNo(ObjectHTMLUtils.checkString(aValue, -1, 20));
      
      } else if (aName.equals("InvoiceDate")) {
        aDelivery.setInvoiceDate(ObjectHTMLUtils.checkDate(aValue, -1, -1));
     
      } else if (aName.equals("SupplierIDParam")) {
        // The supplier is checked against the delivery's current type, so DelTypeID has to be set
        // before this property arrives.
        aDelivery.setSupplierID(SupplierController.checkSupplierValidity(
          ObjectHTMLUtils.checkInt(aValue, 0, -1),
          aDelivery.getDelTypeID(),
          aConn
        ));
       
      } else if (aName.equals("IsTaxedParam")) {
        // Only the exact value "1" sets the flag; every other value clears it.
        aDelivery.setTaxed(aValue.equals("1"));
     
      } else if (aName.equals("IsRebateParam")) {
        aDelivery.setRebate(aValue.equals("1"));
     
      } else if (aName.equals("SupplierDiscount")) {
        aDelivery.setSupplierDiscount(ObjectHTMLUtils.checkFloat(aValue, 0, -1));
        
      } 
      else if (aName.equals("SpecialFormNo")) {
        aDelivery.setSpecialFormNo(ObjectHTMLUtils.checkString(aValue, -1, 10));
      } else if (aName.equals("SpecialFormDate")) {
        aDelivery.setSpecialFormDate(ObjectHTMLUtils.checkDate(aValue, -1, -1));
      }      
    } catch (Exception e) {
      aRes = String.format("%1$s : %2$s", getTranslatedParamName(aName), e.getMessage());
    }
    return aRes;
  }
  
  //AT THE MOMENT, WE ASSUME INTEGER VALUES ONLY ; e.g. 1/2/3/4 or 10/12
  public static String quantityToString(int aQuantity, int aMeasureID, Article aArticle) {
    StringBuilder sb = new StringBuilder();
    if (aQuantity < 0) {
      aQuantity = -aQuantity;
      sb.append("-");
    }
    long aQuantityLeft = aQuantity;
    int Ind = 0;
    ArrayList<Measure>aMeasures = aArticle.getMeasures();
    int i;
    for (i = 0; i < aMeasures.size(); i++) {
      if (aMeasureID == aMeasures.get(i).getID()) {
        Ind = i;
        break;
      }
    }
    long aMeasureCount, aAtomicCount;
    Measure aAtomicMeasure = aArticle.findAtomicMeasure();
    for (i = Ind; i < aMeasures.size(); i++) {
      aMeasureCount = aQuantityLeft*aMeasures.get(i).getFactor()/aAtomicMeasure.getFactor();
      aAtomicCount = aMeasureCount*aAtomicMeasure.getFactor()/aMeasures.get(i).getFactor();
      sb.append(aMeasureCount+"");
      aQuantityLeft -= aAtomicCount;
      if (aQuantityLeft == 0) break;
      // The separator is written only after a step that leaves a remainder and is not the last
      // measure, so the text never ends with "/".
      if (i != aMeasures.size()-1) sb.append("/");
    }
    return sb.toString();
  }
  
  // FORMAT OF INPUT: INTEGER NUMBERS, SEPARATED WITH "/" , E.G. 1/2/3/4 or 10/24 or 1
  public static int[] getQuantityFromString(String aStr, int aMeasureID, Article aArticle) {
    int[]aRes= new int[2];
    aRes[0] = 1;
    aRes[1] = 0;
    int 
      aQuantity = 0,
      Ind = 0;
    // The minus sign is removed before parsing and applied to the total, so "-1/2" negates the
    // whole quantity rather than one part.
    boolean NegFlag = aStr.startsWith("-");
    if (NegFlag) aStr = aStr.substring(1);
    for (int i = 0; i < aArticle.getMeasures().size(); i++) {
      if (aMeasureID == aArticle.getMeasures().get(i).getID()) {
        Ind = i;
        break;
      }
    }
    String [] aStrs = aStr.split("/");
    if (aStrs.length == 0) {
      aRes[0] = 0;
      return aRes;
    } else {
      for (int i = 0; i < aStrs.length; i++) {
        aStrs[i] = aStrs[i].trim();
        if (MyStringUtils.getStringType(aStrs[i]) != STRING_CONTENT_TYPE.NUMERIC) {
          aRes[0] = 0;
          return aRes;
        }
      }
    }
    Measure aAtomicMeasure = aArticle.findAtomicMeasure();
    int j = Ind;
    for (int i = 0; i < aStrs.length; i++) {
      if (j < aArticle.getMeasures().size()) {
        aQuantity += (Integer.parseInt(aStrs[i])*aAtomicMeasure.getFactor()/aArticle.getMeasures().get(j).getFactor());
      } else {
        break;
      }
      j++;
    }
    if (NegFlag) aQuantity = -aQuantity;
    aRes[1] = aQuantity;
    return aRes;
  } 
  
  /**
   * Only delivery types 1 and 3 get an overrate. A positive article maximum takes priority;
   * otherwise the article group's maximum is read. The result is 0 when neither is positive, and
   * always 0 for other types, even though the group query still runs for them.
   */
  public static double getArticleOverrate (Article aArticle, int aDelTypeID, Connection aConn) {
    double aRes = 0;
    double aGroupOverrate = 0;
    if ((aArticle.getMaxOverrate() > 0) &((aDelTypeID == 1)|(aDelTypeID == 3))) {
      aRes = aArticle.getMaxOverrate();
    } 
    else {
        aGroupOverrate = DatabaseConnector.getSQLDoubleValue(
        "SELECT MAX_OVERRATE FROM ARTICLE_GROUP WHERE ID = "+aArticle.getGroupID(), 
        aConn);
        if ((aGroupOverrate > 0) &((aDelTypeID == 1)|(aDelTypeID == 3))) {
          aRes = aGroupOverrate;
        }
    }
    return aRes;
  }
  
  /**
   * Copies article values into the edit item's calculation: VAT, a base price only for
   * ministry-price articles (else 0), and for type 2 the NZOK shelf and the article's max price as
   * NZOK price. Other types get the normal shelf and -1 as NZOK price.
   */
  public static void reloadArticleData (Delivery aDelivery, Connection aConn) {
    DeliveryItem aEditItem = aDelivery.getEditItem();
    DeliveryPriceCalculation aPriceCalc = aDelivery.getPriceCalc();
    Article aArticle = aEditItem.getArticle();
    aPriceCalc.setDeliveryTaxed(aDelivery.isTaxed());
    aPriceCalc.setArticleVAT(aEditItem.getArticle().getVAT());
    if (aArticle.isMinistryPrice()) {
      aPriceCalc.setBasePrice(MathUtils.rnd2(aArticle.getBasePrice().doubleValue()));
    } else {
      aPriceCalc.setBasePrice(0);
    }
    if (aDelivery.getDelTypeID() == 2) {
      aEditItem.setShelfID(aArticle.getNZOKShelfID());
      aPriceCalc.setNZOKPrice(MathUtils.rnd2(aArticle.getMaxPrice().doubleValue()));
    } else {
     aEditItem.setShelfID(aArticle.getShelfID());
     aPriceCalc.setNZOKPrice(-1);
    }
    // Only a non-positive overrate is replaced, so a positive overrate already in the calculation
    // survives a reload.
    if (aPriceCalc.getOverrate() <=0) 
      aPriceCalc.setOverrate(getArticleOverrate(aArticle, aDelivery.getDelTypeID(), aConn));
  }
  
  //Initialize or Reinitialize new DeliveryItem with new ArticleID
  public static void InitDeliveryEditItem(Delivery aDelivery, Connection aConn) {
    // An article ID above -1 means an article has been chosen.
    DeliveryItem aEditItem = aDelivery.getEditItem();
    DeliveryPriceCalculation aPriceCalc = aDelivery.getPriceCalc();
    if (aEditItem.getArticle().getID() > -1) {
      Measure aAtomicMeasure = aEditItem.getArticle().findAtomicMeasure();
      if (aAtomicMeasure !=null) {
        // The default quantity equals the atomic factor in atomic units, which quantityToString
        // shows as 1 of any measure whose factor is 1.
        aEditItem.setQuantity(aAtomicMeasure.getFactor());
        aEditItem.setQuantityLeft(aAtomicMeasure.getFactor());
      }
      Measure aPackMeasure = aEditItem.getArticle().findPackMeasure();
      if (aPackMeasure!=null) aEditItem.setMeasureID(aPackMeasure.getID());
      // The calculation is reset before its overrate is copied, so the item gets the value left
      // after the reset.
      aPriceCalc.resetArticleDependent();
      aEditItem.setOverrate(MathUtils.rnd2(aPriceCalc.getOverrate()));
    } else {
      aPriceCalc.resetArticleDependent();
    }
  } 
  //Initialize or Reinitialize chosen DeliveryItem (when clicking on it)
  public static void InitSelectedEditItemPriceCalc(Delivery aDelivery, Connection aConn) {
    // Seeds the calculation with the item's stored prices and overrate without resetting it, so
    // editing starts from the saved values.
    DeliveryItem aEditItem = aDelivery.getEditItem();
    DeliveryPriceCalculation aPriceCalc = aDelivery.getPriceCalc();
    aPriceCalc.setSupplierUnitPrice(aEditItem.getSupplierUnitPrice());
    aPriceCalc.setBuyPrice(aEditItem.getBuyPrice());
    aPriceCalc.setSalePrice(aEditItem.getSalePrice());
    aPriceCalc.setOverrate(aEditItem.getOverrate());
  }  
  
  /**
   * Returns true only when the string has characters other than whitespace; the item argument is
   * not read.
   */
  public static boolean checkErrQuantity(DeliveryItem aDelItem, String aQntString) {
    if (aQntString.trim().length()>0) return true;
    else return false;
  }
  
  public static void assignDeliveryPriceCalc(Delivery aDelivery, Connection aConn) throws SQLException, Exception {
    // The calculation gets options loaded through the connection and is linked both ways with the
    // delivery.
    DeliveryPriceCalculation aPriceCalc = new DeliveryPriceCalculation(new GeneralOptions(aConn));
    aDelivery.setPriceCalc(aPriceCalc);
    aPriceCalc.setDelivery(aDelivery);
  }
  
  /**
   * The delivery's calculation must already be assigned. Loads the supplier by its ID first,
   * because the discount method, where 1 selects the mathematical method, comes from that
   * supplier.
   */
  public static void initPriceCalc(Delivery aDelivery, Connection aConn) throws NomenclatureLoadException {
      SupplierController.load(aDelivery.getSupplier(), aDelivery.getSupplierID(), aConn);
      DeliveryPriceCalculation aPriceCalc = aDelivery.getPriceCalc();
      aPriceCalc.setDeliveryTaxed(aDelivery.isTaxed());
      aPriceCalc.setSupplierDiscountMethodMathematical(aDelivery.getSupplier().getDiscountMethod()==1);
      aPriceCalc.setTotalDiscount(aDelivery.getSupplierDiscount());
    }
  
  /**
   * Builds the item grid. Quantity is shown in the item's measure as atomic quantity times that
   * measure's factor over the atomic factor, rounded to two places; 235 with blister factor 10 and
   * atomic factor 100 gives 23.5. Inner joins drop items lacking a matching parcel, measure or
   * shelf row. The result set is returned open for the caller.
   */
  public static ResultSet getDelItemsResultSet(Delivery aDelivery, Connection aConn) {
    String aSQL = String.format("select \n"+
  "  dic.`ID` del_item_id, \n"+
  "  dic.`ARTICLEID` article_id, \n"+
  "  an.`NZOK_CODE`, \n"+
  "  a.`CYR_NAME` article_cyr_name, \n"+
  "  p.`PARCEL_NO` parcel_no, \n"+
  "  round(dic.`QUANTITY` * mc.`FACTOR` / ma.`FACTOR`, 2) quantity, \n"+
  "  mn.`NAME` measure_name, \n"+
  "  dic.`BUY_PRICE` buy_price, \n"+
  "  dic.`SUPPLIER_DISCOUNT` supplier_discount, \n"+
  "  dic.`OVERRATE` overrate, \n"+
  "  dic.`SALE_PRICE` sale_price, \n"+
  "  s.`NAME` shelf_name \n"+
"from delivery_item_central dic \n"+
"inner join article a on (a.`ID` = dic.`ARTICLEID`) \n"+
"left outer join article_nzok an on (an.`ID` = a.`ID`) \n"+
"inner join parcel p on (p.`ID` = dic.`PARCEL_ID`) \n"+
"inner join measure m on (m.`ID` = dic.measure_id) \n"+
"inner join measure_name mn on (mn.`ID` = m.`MEASURE_NAME_ID`) \n"+
"inner join measure ma on (ma.`ARTICLE_ID` = dic.`ARTICLEID`) and (ma.`IS_ATOMIC` = 'T') \n"+
"inner join measure mc on (mc.`ID` = dic.`MEASURE_ID`) \n"+
"inner join shelf s on (s.`ID` = dic.`SHELF_ID`) \n"+
"where (dic.`DELIVERY_ID` = %1$d) order by dic.`ID`",
      
  aDelivery.getID()  
      
  );
    return DatabaseConnector.openSQL(aSQL,aConn);
  }
  
  public static void checkZeroSalePrice(Delivery aDelivery, double aSalePrice) throws Exception {
  // A sale price that is zero at two decimals is rejected, except for a free article on a type 2
  // delivery.
  if (MathUtils.equalsRnd2(aSalePrice,0) && !(aDelivery.getDelTypeID() == 2 & aDelivery.getEditItem().getArticle().isFree())) { //ZERO SALE PRICE????
      throw new Exception("Продажната цена не може да бъде нула!");
    } 
  }
  
  /**
   * Returns {"1", ""} when the item passes, otherwise {"0", "\"Errors\":[...]"}, a JSON fragment
   * for the caller to embed. The zero sale price rule is the only check.
   */
  public static String[] checkDeliveryItemForAddOrUpdate(DeliveryItem aEditItem) {
    String [] aRes = new String[2];
    aRes[0] = "1";
    aRes[1] = "";
    ArrayList <MyJSONObject>aMsgObjects = new ArrayList<>();
    MyJSONObject aErrObj = new MyJSONObject();
    try {
     checkZeroSalePrice(aEditItem.getADelivery(),aEditItem.getSalePrice());
    } catch (Exception e) {
      aErrObj.addField("Error", e.getMessage());
      aMsgObjects.add(aErrObj);    
    }
    if (aMsgObjects.size()>0) {
      aRes[0] = "0";
      aRes[1] = "\"Errors\":"+aMsgObjects.toString();  
    }
    return aRes;
  }
  
  public static ArrayList<String> checkForSalePriceWarnings (DeliveryItem aEditItem) {
    ArrayList<String>aRes = new ArrayList<>();
    Delivery aDelivery = aEditItem.getADelivery(); 
    // Prices are compared after rounding both to two decimals, so differences below a cent raise
    // no warning.
    if ((aDelivery.getDelTypeID() == 1 | aDelivery.getDelTypeID() == 3) & (MathUtils.rnd2(aEditItem.getSalePrice()) < MathUtils.rnd2(aEditItem.getBuyPrice()))) { 
      aRes.add("Продажната цена е по-ниска от покупната!");
    }
    if ((aDelivery.getDelTypeID() == 2) & (MathUtils.rnd2(aEditItem.getSalePrice()) > MathUtils.rnd2(aEditItem.getArticle().getMaxPrice().doubleValue()))) { 
      aRes.add("Продажната цена е по-висока от максимално позволената според данните в номенклатурата!");
    }
    if ((aDelivery.getDelTypeID() == 2) & (MathUtils.rnd2(aEditItem.getSalePrice()) < MathUtils.rnd2(aEditItem.getArticle().getReimbursement().doubleValue()))) { 
      aRes.add("Продажната цена е по-ниска от реимбурсната цена!");
    }
    // The maximum-price check is delegated to the delivery's calculation and applies only to
    // ministry-price articles.
    if ((aEditItem.getArticle().isMinistryPrice()) && (aDelivery.getPriceCalc().salePriceExceedsMaxPharmacySalePrice())) {
      aRes.add("Продажната цена е по-висока от пределната цена!");
    }
    return aRes;
  }
  
  /**
   * Same shape as checkDeliveryItemForAddOrUpdate, but "0" here means warnings exist, not that the
   * item is refused. A missing parcel number triggers a warning only on type 2 deliveries.
   */
  public static String[] checkDeliveryItemWarnings(DeliveryItem aEditItem) {
    String [] aRes = new String[2];
    aRes[0] = "1";
    aRes[1] = "";
    ArrayList <MyJSONObject>aMsgObjects = new ArrayList<>();
    //LACKING PARCEL NO (NOMER NA PARTIDA)?
    if ((aEditItem.getParcelNo().equals(""))&(aEditItem.getADelivery().getDelTypeID() == 2)) {
      MyJSONObject aWarnObj = new MyJSONObject();
      aWarnObj.addField("Warning", "Не е въведен номер на партида! Позицията ще бъде заведена с празна партида!");
      aMsgObjects.add(aWarnObj);
    }
    ArrayList<String>aSalePriceWarnings = checkForSalePriceWarnings(aEditItem);
    for (String s : aSalePriceWarnings) {
      MyJSONObject aWarnObj = new MyJSONObject();
      aWarnObj.addField("Warning", s);
      aMsgObjects.add(aWarnObj);    
    }
    if (aMsgObjects.size()>0) {
      aRes[0] = "0";
      aRes[1] = "\"Warnings\":"+aMsgObjects.toString();
    }
    return aRes;
  }
    
 
  /**
   * Returns the row ID of the last item, or 0 for an empty list. This equals the maximum only
   * while items are appended in rising row order, as load and confirmEditItem do.
   */
  public static int getMaxRowID(Delivery aDelivery) {
    int aRes = 0;
    if (aDelivery.getDeliveryItems().size() > 0) {
      aRes = aDelivery.getDeliveryItems().get(aDelivery.getDeliveryItems().size()-1).getRowID();
    }
    return aRes;
  }
  
  /**
   * A row ID of -1 marks an edit item not yet in the list: it gets the next ID and is appended. An
   * item already in the list keeps its ID, and its in-place edits stand. The calculation is reset
   * in both cases, and the row ID is returned.
   */
  public static int confirmEditItem(Delivery aDelivery) {
    int aRes = aDelivery.getEditItem().getRowID();
    if (aRes == -1) {
      aRes = getMaxRowID(aDelivery) + 1;
      aDelivery.getEditItem().setRowID(aRes);
      aDelivery.getDeliveryItems().add(aDelivery.getEditItem());
    }
    aDelivery.getPriceCalc().reset();
    return aRes;
  }
  
  /**
   * Linear search by row ID; returns null when no item matches.
   */
  public static DeliveryItem getDeliveryItemByRowID(Delivery aDelivery, int aRowID) {
    DeliveryItem aRes = null;
    for (DeliveryItem aDelItem: aDelivery.getDeliveryItems()) {
      if (aDelItem.getRowID() == aRowID) {
        aRes = aDelItem;
        break;
      }
    }
    return aRes;
  }
      
  
}

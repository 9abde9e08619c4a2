package dortetor.controller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;

public class OrderController {

    public static String getOrderItemsViewSqlForPreview(Order aOrder, boolean aIsMasterDetailView) {        
        StringBuilder sb = new StringBuilder();
        ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);
        sb.append("select \n");
        sb.append("  sp1.article_id, \n");
        sb.append("  sp1.article_nzok_code ArticleNZOKCode, \n");
        sb.append("  sp1.article_cyr_name ArticleName, \n");
        sb.append("  sp1.article_generica ArticleGenerica, \n");       
        sb.append("  sp1.article_active_quantity ArticleActiveQuantity, \n");
        sb.append("  sp1.quantity_min_reserve, \n");
        sb.append("  sp1.quantity_max_reserve, \n");
        // The per-pharmacy columns are only listed in the flat view. The master-detail view shows
        // the summed columns below.
        if (!aIsMasterDetailView) {
            for (Pharmacy ph : aPhList) {
                sb.append(String.format("  sp1.quantity_left%1$d, \n", ph.getID()));
                sb.append(String.format("  sp1.quantity_sold%1$d, \n", ph.getID()));                
                sb.append(String.format("  sp1.quantity_ordered%1$d, \n", ph.getID()));
                sb.append(String.format("  sp1.buy_price%1$d, \n", ph.getID()));
                sb.append(String.format("  coalesce(suppl%1$d.name, 'Няма дост.') as supplier_name%1$d, \n", ph.getID()));
            }
        }
        sb.append("  sp1.quantity_left QuantityLeft, \n");
        sb.append("  sp1.quantity_sold QuantitySold, \n");                                    
        sb.append("  sp1.quantity_ordered QuantityOrdered, \n");                
        String aTotalStr = "";
        for (Pharmacy ph : aPhList) {
            if (aTotalStr.length() > 0) aTotalStr += " + ";
            // The total sums, per pharmacy, price times ordered quantity divided by the factor,
            // each rounded to 2 places. For example, 12.50 * 30 / 10 gives 37.50.
            aTotalStr += String.format("round(sp1.buy_price%1$d * sp1.quantity_ordered%1$d / sp1.mad_factor, 2)", ph.getID());
        }
        aTotalStr = "(" + aTotalStr + ") as total_buy_price, \n";                
        sb.append(aTotalStr);
        sb.append("  sp1.measure_name MeasureName, \n");        
        sb.append("  '' as QuantityDelStr \n");                                        
        sb.append("from ( \n");        
        sb.append(getOrderItemsOuterViewSqlForPreview(aOrder, aPhList));
        sb.append(") sp1 \n");        
        // There is one supplier alias per pharmacy, matching the suppl alias used in the select
        // list. The outer join keeps articles whose pharmacy has no supplier, which the select
        // list shows with the fixed label.
        for (Pharmacy ph : aPhList) {
            sb.append(String.format("left outer join supplier suppl%1$d on (suppl%1$d.id = sp1.supplier_id%1$d) \n", ph.getID()));
        }
        return sb.toString();
    }
    
    private static void loadFromResultSet(Order aOrder, ResultSet aResultSet) throws SQLException  {
        aOrder.setID(aResultSet.getInt("id"));
        aOrder.setDocumentNo(aResultSet.getInt("document_no"));
        aOrder.setDocumentDate(aResultSet.getDate("document_date")); 
        aOrder.setSupplierID(aResultSet.getInt("supplier_id"));
        aOrder.setOrderType(aResultSet.getInt("order_type_id"));
        aOrder.setDeliveryTypeID(aResultSet.getInt("del_type_id"));        
        // The selected pharmacies are stored as the raw string from pharm_ids.
        // getSelectedPharmacies later derives the pharmacy list from the order.
        aOrder.setSelectedPharmacies(aResultSet.getString("pharm_ids"));        
    }    
    
    public static void loadOrder(Order aOrder, int aOrderID) {
        aOrder.setID(aOrderID);
        // The ID is set before reset(). If no row matches or the query throws, the method returns
        // silently and leaves the order as reset() left it.
        aOrder.reset();
        try {
            ResultSet aResultSet = DatabaseConnector.openSQL("select * from `delivery_order_central` doc where doc.id = " + Integer.toString(aOrderID), aOrder.getConnection());
            if (!aResultSet.next()) return;
            loadFromResultSet(aOrder, aResultSet); 
        } catch (Exception e) {
        }        
    }
    
    public static DataObjectPropertyType[] getGeneralFieldDataTypes(Order aOrder) {
        DataObjectPropertyType[] aFieldDataTypes = new DataObjectPropertyType[] {
            DataObjectPropertyType.INTEGER,
            DataObjectPropertyType.STRING,
            DataObjectPropertyType.STRING,
            DataObjectPropertyType.INTEGER,
            DataObjectPropertyType.INTEGER
        }; 
        return aFieldDataTypes;        
    }
    
    public static DataObjectPropertyType[] getObjectFieldDataTypes(Order aOrder) {
        ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
        // The result holds one block of local field types per selected pharmacy, in list order.
        // For example, 5 local types and 3 pharmacies give 15 entries.
        DataObjectPropertyType[] aObjectFieldDataTypes = new DataObjectPropertyType[getLocalFieldDataTypes(aOrder).length * aSelected.size()];
        int j = 0;
        for (Pharmacy ph : aSelected) {
            DataObjectPropertyType[] aLocalFieldDataTypes = getLocalFieldDataTypes(aOrder);
            for (int i = 0; i < aLocalFieldDataTypes.length; i++) {
                aObjectFieldDataTypes[j++] = aLocalFieldDataTypes[i];
            }
        }
        return aObjectFieldDataTypes;
    }
    
    public static DataObjectPropertyType[] getTotalFieldDataTypes(Order aOrder) {
        return new DataObjectPropertyType[] {
            DataObjectPropertyType.FLOAT,
            DataObjectPropertyType.FLOAT,
            DataObjectPropertyType.INTEGER
        };
    }
    
    public static String getOrderArticleDetailInfoInnerSql(Order aOrder, int aArticleID) {
        StringBuilder sb = new StringBuilder();
        ArrayList<Pharmacy> aSelectedPharm = OrderController.getSelectedPharmacies(aOrder);        
        for (Pharmacy aCurrentPharmacy : aSelectedPharm) {
            if (sb.length() > 0) sb.append("\n union all \n\n");
            // The pharmacy row drives the result and the item subquery is joined on 1 = 1. A
            // pharmacy with no item for this order and article still returns one row, with zero
            // quantities and a null supplier.
            sb.append(String.format(
                "select \n" + 
                "  %1$d article_id, \n" +                   
                "  p.`ID` object_id, \n" + 
                "  p.`NAME` object_name, \n" + 
                "  coalesce(sp.quantity_left, 0) quantity_left, \n" + 
                "  coalesce(sp.quantity_sold, 0) quantity_sold, \n" + 
                "  coalesce(sp.quantity_ordered, 0) quantity_ordered, \n" + 
                "  round(coalesce(sp.buy_price, 0), 2) buy_price, \n" +                     
                "  sp.supplier_id \n" + 
                "from `pharmacy` p \n" + 
                "left outer join \n" + 
                "(select \n" + 
    	        "   doic.`QUANTITY_LEFT`, \n" + 
    	        "   doic.`QUANTITY_SOLD`, \n" + 
    	        "   doic.`QUANTITY_ORDERED`, \n" + 
    	        "   doic.`BUY_PRICE`, \n" + 
    	        "   doic.`SUPPLIER_ID` \n" + 
    	        " from `delivery_order_item_central` doic \n" + 
    	        " where \n" + 
    	        "   (doic.`PHARM_ID` = %2$d) and \n" + 
    	        "   (doic.`DELIVERY_ORDER_ID` = %3$d) and \n" + 
    	        "   (doic.`ARTICLE_ID` = %1$d)) sp on (1 = 1) \n" + 
    	        "where (p.`ID` = %2$d)", 
                aArticleID, 
                aCurrentPharmacy.getID(),
                aOrder.getID()
            ));
        }                        
        return sb.toString();
    }
    
    public static String getOrderArticleDetailInfoSql(Order aOrder, int aArticleID) {
        StringBuilder sb = new StringBuilder();
        sb.append(
            "select \n" + 
            "  sp1.object_id, \n" +
            "  sp1.object_name, \n" +
            "  sp1.quantity_left * mad.`FACTOR` / ma.`FACTOR` quantity_left, \n" + 
            "  sp1.quantity_sold * mad.`FACTOR` / ma.`FACTOR` quantity_sold, \n" +
            "  ceil(sp1.quantity_ordered * mad.`FACTOR` / ma.`FACTOR`) quantity_ordered, \n" +            
            "  sp1.buy_price, \n" +
            "  round((sp1.quantity_ordered /* * mad.`FACTOR` */ / mad.`FACTOR`) * sp1.buy_price, 2) total_buy_price, \n" +
            "  coalesce(s.`NAME`, 'Няма доставки') supplier_name, \n" +
            "  mad.`FACTOR` as auto_del_factor, \n" + 
            "  ma.`FACTOR` as atomic_factor \n" +             
            "from \n" +
            "( \n");
        sb.append(getOrderArticleDetailInfoInnerSql(aOrder, aArticleID));
        sb.append(
            ") sp1 \n" + 
            "inner join `article` a on (a.`ID` = sp1.article_id) \n" +
            "left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n" +
            "left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n" +
            "left outer join `supplier` s on (s.`ID` = sp1.supplier_id) \n");
        return sb.toString();
    }
    
    
    public static void updateOrderItem(Order aOrder, int aArticleID, int aQuantityOrdered, int aPharmID) {
        // Only quantity_ordered changes. Sold, left, prices and supplier keep their values from
        // insertion.
        DatabaseConnector.executeSQL(
            String.format(
                "update delivery_order_item_central set quantity_ordered = %1$d where (delivery_order_id = %2$d) and (pharm_id = %3$d) and (article_id = %4$d);",
                aQuantityOrdered,
                aOrder.getID(),
                aPharmID,
                aArticleID
            ),
            aOrder.getConnection());	
    }       
    
    public static boolean getOrderItemExists(Order aOrder, int aArticleID, int aPharmID) {
        String aResStr = DatabaseConnector.getSQLValue(
            String.format(
                "select \n" +
                "  coalesce(count(*), 0) item_count \n" +
                "from delivery_order_item_central doic \n" +
                "where (doic.`DELIVERY_ORDER_ID` = %1$d) \n" +
                "  and (doic.`PHARM_ID` = %2$d) \n" +
                "  and (doic.`ARTICLE_ID` = %3$d) ", aOrder.getID(), aPharmID, aArticleID),
            aOrder.getConnection()
        );
        // Any count other than "0" means the item exists, so duplicate rows also count as
        // existing.
        return !aResStr.equals("0");
    }
    
    public static int getArticleQuantitySold(Order aOrder, int aArticleID, int aPharmID) {
        int aRes = 0;
        ResultSet rs = DatabaseConnector.openSQL(String.format(
            "SELECT SUM(GIVEN_QUANTITY) SOLD_QUANTITY \n" +
    	    "FROM SALE_ITEM \n" +
    	    "INNER JOIN SALE ON (SALE_ITEM.SALE_ID = SALE.ID) AND (SALE_ITEM.`PHARM_ID` = SALE.`PHARM_ID`) \n" +
    	    "WHERE \n" + 
            " (`sale_item`.`PHARM_ID` = %1$d) \n" + 
    	    " AND (SALE_ITEM.ARTICLE_ID = %2$d) \n" +
    	    " AND (SALE.SALE_TYPE_ID = %3$d) \n" +
            " AND (SALE.SALE_DATE BETWEEN '%4$s' AND '%5$s') \n",            
            aPharmID,
            aArticleID, 
            aOrder.getDeliveryTypeID(), 
            DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()), 
            DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime())),
            aOrder.getConnection()
        );
        try {
            // SUM over no rows is SQL NULL, which getInt reads as 0. So an article with no sales
            // yields 0, as does a query error.
            if (rs.next()) aRes = rs.getInt("SOLD_QUANTITY");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return aRes;
    }
    
    public static int getArticleQuantityLeft(Order aOrder, int aArticleID, int aPharmID) {
        int aQuantityLeft = 0;
        ResultSet rs = DatabaseConnector.openSQL(
            String.format(
                "select \n" + 
                "sum(di.`QUANTITY_LEFT`) total_quantity_left \n" + 
                "from `delivery_item` di \n" + 
                "inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`) \n" +  
                "where \n" +  
                "  (di.`PHARM_ID` = %1$d) and \n" +  
                "  (d.`DEL_TYPE_ID` in (%2$s)) and \n" +  
                "  (di.`ARTICLEID` = %3$d) ",            
                aPharmID,
                aOrder.getDeliveryTypeID() == 1 ? "1, 3" : "2", 
                aArticleID
            ),
            aOrder.getConnection()        
        );
        try {
            if (rs.next()) aQuantityLeft = rs.getInt("total_quantity_left");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return aQuantityLeft;                         
    }    
    
    public static void insertOrderItem(Order aOrder, int aArticleID, int aQuantityOrdered, int aPharmID) {
        // The last delivery item, if any, supplies the prices and supplier. Without one, they are
        // stored as 0.
        ResultSet rs = DatabaseConnector.openSQL(
            getGetLastDelItemGeneralSql(aOrder, aPharmID, aArticleID), 
            aOrder.getConnection()
        );
        int aDelItemID = -1;
        float aSupplierPrice = 0f;
        float aBuyPrice = 0f;
        int aSupplierID = 0;
        int aQuantitySold = 0;
        int aQuantityLeft = 0;
        try {
            if (rs.next()) aDelItemID = rs.getInt("DeliveryItemID");
            if (aDelItemID > -1) {                
                ResultSet rs1 = DatabaseConnector.openSQL(String.format(
                    "select \n" +
                    "  di.`SUPPLIER_UNIT_PRICE`, \n" +
                    "  di.`BUY_PRICE`, \n" +
                    "  d.`SUPPLIER_ID` \n" +
                    "from `delivery_item` di \n" +
                    "inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`) \n" +
                    "where (di.`PHARM_ID` = %1$d) and (di.`ID` = %2$d) ",
                    aPharmID, 
                    aDelItemID
                ), aOrder.getConnection());
                if (rs1.next()) {                
                    aSupplierPrice = rs1.getFloat("SUPPLIER_UNIT_PRICE");
                    aBuyPrice = rs1.getFloat("BUY_PRICE");
                    aSupplierID = rs1.getInt("SUPPLIER_ID");                
                }
            }
            // Sold and left quantities are captured once, at insert time. updateOrderItem later
            // changes only the ordered quantity.
            aQuantitySold = getArticleQuantitySold(aOrder, aArticleID, aPharmID);
            aQuantityLeft = getArticleQuantityLeft(aOrder, aArticleID, aPharmID);
            PreparedStatement ps = aOrder.getConnection().prepareStatement(
                "insert into delivery_order_item_central (`DELIVERY_ORDER_ID`, `ARTICLE_ID`, `QUANTITY_ORDERED`, `QUANTITY_SOLD`, `QUANTITY_LEFT`, `SUPPLIER_PRICE`, `BUY_PRICE`, `SUPPLIER_ID`, `PHARM_ID`) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );
            ps.setInt(1, aOrder.getID());
            ps.setInt(2, aArticleID);
            ps.setInt(3, aQuantityOrdered);
            ps.setInt(4, aQuantitySold);
            ps.setInt(5, aQuantityLeft);
            ps.setFloat(6, aSupplierPrice);
            ps.setFloat(7, aBuyPrice);
            ps.setInt(8, aSupplierID);
            ps.setInt(9, aPharmID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public static void DeleteOrderItem(Order aOrder, int aArticleID, int aPharmID) {
        DatabaseConnector.executeSQL(String.format(
                "delete from delivery_order_item_central where (delivery_order_id = %1$d) and (pharm_id = %2$d) and (article_id = %3$d);",
                aOrder.getID(),
                aPharmID,
                aArticleID
            ),
            aOrder.getConnection());	
    }
    
    public static int getArticleOrderedQuantityMeasureFactorCorr(int aArticleID, Connection aConn) {
        int aFactor = 1;
        try {
            aFactor = Integer.parseInt(DatabaseConnector.getSQLValue(String.format(
                "select \n" +
                "truncate(coalesce(ma.`FACTOR`, 1) / coalesce(mad.factor , 1), 0) order_factor_corr \n" +
                "from article a \n" +
                "left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n" +
                "left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n" +
                "where a.`ID` = %1$d;", aArticleID), aConn));
        } catch (Exception e) {
        }
        return aFactor;
    }
    
    public static void InsertOrUpdateOrderItem(Order aOrder, int aArticleID, int aQuantityOrdered, int aPharmID) {
        // The quantity is scaled before the exists check, so both update and insert store the
        // converted value. For example, 3 entered with a factor of 10 is stored as 30.
        aQuantityOrdered = aQuantityOrdered * getArticleOrderedQuantityMeasureFactorCorr(aArticleID, aOrder.getConnection());
        if (getOrderItemExists(aOrder, aArticleID, aPharmID)) updateOrderItem(aOrder, aArticleID, aQuantityOrdered, aPharmID);
        else insertOrderItem(aOrder, aArticleID, aQuantityOrdered, aPharmID);
    }
        
    public static String getOrderArtInfoInnerSql(Order aOrder, int aArticleID) {      
        StringBuilder sb = new StringBuilder();
        ArrayList<Pharmacy> aSelectedPharm = OrderController.getSelectedPharmacies(aOrder);
        ArrayList<Pharmacy> aPharmList = OrderController.getSelectedPharmacies(aOrder);
        // With no selected pharmacies this loop never runs and the method returns an empty string.
        for (Pharmacy aCurrentPharmacy : aSelectedPharm) {
            if (sb.length() > 0) sb.append("\n union all \n\n");
            sb.append(
                "select \n" +
                "  doic.`ARTICLE_ID` as ARTICLE_ID, \n");
                for (Pharmacy ph : aPharmList) {
                    // Every union all branch repeats the same per-pharmacy column list in the same
                    // order, because union all matches columns by position. Only the columns
                    // suffixed with the current pharmacy's ID carry that pharmacy's values; the
                    // others are 0.
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`QUANTITY_LEFT` " : "  0");
                    sb.append(" as QUANTITY_LEFT" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`QUANTITY_SOLD` " : "  0");
                    sb.append(" as QUANTITY_SOLD" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`QUANTITY_ORDERED` " : "  0");
                    sb.append(" as QUANTITY_ORDERED" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  round(doic.`BUY_PRICE`, 2) " : "  0");
                    sb.append(" as BUY_PRICE" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`SUPPLIER_ID` " : "  0");
                    sb.append(" as SUPPLIER_ID" + ph.getID() + ", \n");
                }
            // drop the comma after the last selected column
            sb.deleteCharAt(sb.length() - 3);
            sb.append(
                String.format(
                    "from `delivery_order_item_central` doic \n" +
                    "inner join `article` a on (a.`ID` = doic.`ARTICLE_ID`) \n" +
                    "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n" + 
                    "  where (doic.`DELIVERY_ORDER_ID` = %1$d) \n" +
                    "   and (doic.`PHARM_ID` = %2$d) \n ",                    
                    aOrder.getID(), 
                    aCurrentPharmacy.getID()
                ) +
                ((aArticleID == -1) ? "" : String.format(" and (doic.`ARTICLE_ID` = %1$d)\n ", aArticleID))
            );            
        }                        
        return sb.toString();
    }    
        
}

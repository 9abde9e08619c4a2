/*
 * Builds MySQL report queries that total sales, corrections and supplier cost, then derive profit,
 * grouped per article or per day. Callers fill the positional slots with String.format: %2$s and
 * %3$s are bare date bounds that the SQL wraps in quotes, %6$s is the unquoted pharmacy id, %7$s
 * suffixes every value column name, and the other slots take optional SQL fragments. REAL_BY_DAYS
 * and REAL_BY_ARTICLES concatenate their correction constants after a UNION ALL, so the two halves
 * must keep the same column count and order. Java forbids a forward reference by simple name in
 * these initializers, so each correction constant must stay declared above the query that uses it.
 */
package dortetor.controller;

// SQL templates for sale statistics, completed with positional String.format arguments.
public class SQLConstants {
    /**
     * Per-article sales statistics with profit, read from the joined rows. The inner part is a
     * UNION ALL: the first branch sums sale items with sale_date in the half-open range [%2$s,
     * %3$s); the second sums correction items whose DOCUMENT_DATE falls in that range, limited to
     * sales with SALE_TYPE_ID 1. A UNION takes column names from its first branch, so the second
     * branch's differing aliases do not matter. ProfitPercent falls back to 100.0 when supplier
     * cost is zero. Example: a no-VAT sale of 120 against a cost of 100 gives profit 20 and 20
     * percent. %8$s follows ProfitPercent with no comma, so a non-empty fragment must begin with
     * one.
     */
    public static final String SALE_STAT_BY_ARTS_FROM_CLAUSE = "SELECT \n" +
            "  pr.*, \n" +
            "  round(SaleValueNoVAT%7$s - SupplierValueNoVAT%7$s, 2) as ProfitValue%7$s, \n" +
            "  CASE WHEN SupplierValueNoVAT%7$s <> 0 then \n" +
            "    Round(100 * (SaleValueNoVAT%7$s - SupplierValueNoVAT%7$s) / SupplierValueNoVAT%7$s,2) \n" +
            "  ELSE \n" +
            "    100.0 \n" +
            "  END AS ProfitPercent%7$s \n" +
            "  %8$s \n" +
            "from \n" +
            "( \n" +
            "select \n" +
            "   a.`id` as ArticleID, \n" +
            "   a.`cyr_name` as ArticleCyrName, \n" +
            "   mn.name as MeasureName, \n" +
            "   SUM(si.GIVEN_QUANTITY) as SumGivenQuantity%7$s, \n" +
            "   SUM(si.GIVEN_QUANTITY / m.factor) as SoldQuantity%7$s, \n" +
            " round( \n" +
            "   SUM( \n" +
            " round( \n" +
            "       ((si.UNIT_SALE_PRICE - ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0)) \n" +
            "/ (1 + (si.vat/100))) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            ", 2) \n" +
            "        ) \n" +
            "+ sum( round( ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0) * si.`GIVEN_QUANTITY` / m.`FACTOR` / (1 + (si.`VAT`/100)) , 2) \n" +
            ") \n" +
            ", 2) \n" +
            "as SaleValueNoVAT%7$s, \n" +
            " round( \n" +
            "    SUM( \n" +
            " round( \n" +
            "        (si.UNIT_SALE_PRICE - ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0)) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            ", 2) \n" +
            "      ) \n" +
            " + sum(round(ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0) * si.`GIVEN_QUANTITY` / m.`FACTOR`, 2))  \n" +
            " , 2) \n" +
            "as SaleValue%7$s, \n" +
            "    Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValueNoVAT%7$s, \n" +
            "    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue%7$s \n" +
            "from `sale` s \n" +
            "INNER JOIN `sale_item` si on (s.id = si.sale_id) and (si.`PHARM_ID` = s.`PHARM_ID`) \n" +
            "INNER JOIN `article` a on (a.`id` = si.`article_id`) %1$s %9$s %10$s \n" +
            "INNER JOIN `measure` m on (m.`article_id` = si.`article_id`) and (m.`is_atomic` = 'T') \n" +
            "INNER JOIN `measure` m1 on (m1.article_id = si.`article_id`) and (m1.factor = 1) \n" +
            "INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
            "INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "LEFT OUTER JOIN `prescription_item` pi1 on (pi1.`ID` = si.`ID`) and (pi1.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "where \n" +
            "  (s.`PHARM_ID` = %6$s) \n" +
            "  and (s.sale_date >= '%2$s') \n" +
            "  and (s.sale_date < '%3$s') %4$s  %5$s \n" +
            "GROUP BY a.`id`, a.`cyr_name`, mn.`Name` \n" +
            " \n" +
            "UNION ALL \n" +
            " \n" +
            "select \n" +
            "  a.`id`, \n" +
            "  a.`cyr_name` ArticleCyrName, \n" +
            "  mn.`name` as MeasureName, \n" +
            "  Sum(sci.delta_quantity) as GivenQuantity%7$s, \n" +
            "  Sum(sci.delta_quantity / m.factor) as SoldQauntity%7$s, \n" +
            "  SUM( \n" +
            "  round( \n" +
            "      (ifnull(sci.delta_price, si.UNIT_SALE_PRICE) / (1 + (si.vat/100))) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n" +
            "       * (CASE \n" +
            "          WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "            1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "          ELSE \n" +
            "            (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "          END) \n" +
            "  , 2) \n" +
            "      ) as SaleValueNoVAT%7$s, \n" +
            "  SUM( \n" +
            "  round( \n" +
            "      ifnull(sci.delta_price, si.UNIT_SALE_PRICE) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n" +
            "       * (CASE \n" +
            "          WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "            1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "          ELSE \n" +
            "            (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "          END) \n" +
            "  , 2) \n" +
            "   ) as SaleValue%7$s, \n" +
            "  Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * ifNull(sci.delta_quantity, 0) / m.factor, 2)) SupplierValueNoVAT%7$s, \n" +
            "  Sum(round(di.BUY_PRICE * ifNull(sci.delta_quantity, 0) / m.factor, 2)) SupplierValue%7$s \n" +
            "FROM `sale_cor` sc \n" +
            "INNER JOIN `sale_cor_item` SCI ON (SCI.`sale_cor_id` = SC.`id`) and (SCI.`PHARM_ID` = sc.`PHARM_ID`) \n" +
            "INNER JOIN `sale_item` SI ON (SCI.`sale_item_id` = SI.`id`) and (sci.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "INNER JOIN `delivery_item` DI on (DI.`id` = si.`delivery_item_id`) and (DI.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "INNER JOIN `sale` S ON (S.ID = SI.SALE_ID) AND (S.`PHARM_ID` = si.`PHARM_ID`) AND (S.SALE_TYPE_ID = 1) \n" +
            "INNER JOIN `article` a on (a.`id` = si.`article_id`) %1$s %9$s %10$s \n" +
            "INNER JOIN `measure` m ON (m.`article_id` = si.`article_id`) AND (M.IS_ATOMIC = 'T') \n" +
            "INNER JOIN `measure` m1 ON (m1.`article_id` = si.`article_id`) and (m1.Factor = 1) \n" +
            "INNER JOIN `measure_name` mn ON (mn.id = m1.`measure_name_id`) \n" +
            "WHERE \n" +
            "  (SC.`PHARM_ID` = %6$s) and \n" +
            "  (SC.DOCUMENT_DATE >= '%2$s' AND SC.DOCUMENT_DATE < '%3$s') \n" +
            " %4$s %5$s \n" +
            "GROUP BY a.`id`, a.`cyr_name`, mn.`name` \n" +
            ") pr \n";

    /**
     * Per-day totals from sale corrections, unioned under the sale rows in REAL_BY_DAYS, so its
     * eight columns must match that branch in order. A correction with only a price delta is
     * valued as delta price times the original given quantity and adds no supplier cost. Any other
     * correction uses the unit sale price times the quantity delta. DISCOUNT_METHOD 0 divides by
     * (1 + discount/100); any other value multiplies by (1 - discount/100). With price 10 and a 10
     * percent item discount, that gives 9.09 versus 9.00. Dates use BETWEEN, so both bounds are
     * included. Reimbursement is always zero here.
     */
    public static final String REAL_BY_DAYS_CORRECTIONS_ADDITION =
            "SELECT \n" +
            "Date(SC.Document_Date) Sale_Date, \n" +
            "sum( \n" +
                "case when \n" +
                    "(sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "      round( \n" +
                    "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2)" +
                    "/ (1 + si.VAT/100.00) \n" +
                "else \n" +
                    "  round( \n" +
                    "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END)" +
                    " / (1 + si.VAT/100.00) , 2) \n" +
                "END ) as SaleValueNoVAT%7$s, \n" +
            "sum( \n" +
                "case when \n" +
                    "(sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "      round( \n" +
                    "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "else \n" +
                    "  round( \n" +
                    "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END)" +
                    " , 2) \n" +
                "END ) as SaleValue%7$s, \n" +
            "sum( case when s.IS_TICKET_PRINTED = 'T' then \n" +
                "  ( \n" +
                    "case when \n" +
                        "(sci.delta_price IS NOT NULL AND \n" +
                        "    sci.DELTA_QUANTITY IS NULL) then \n" +
                        "      round( \n" +
                        "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                        "     * (CASE \n" +
                        "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                        "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                        "        ELSE \n" +
                        "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                        "        END) , 2) \n" +
                    "else \n" +
                        "  round( \n" +
                        "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                        "     * (CASE \n" +
                        "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                        "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                        "        ELSE \n" +
                        "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                        "        END) , 2) \n" +
                    "END ) \n" +
            "else \n" +
                "  0 \n" +
            "end ) as SaleValueTicketPrinted%7$s, \n" +
            "sum( case when s.IS_TICKET_PRINTED = 'F' then \n" +
                "  ( \n" +
                    "case when \n" +
                    "(sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "      round( \n" +
                    "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "else \n" +
                    "  round( \n" +
                    "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "END ) \n" +
                "else \n" +
                    "  0 \n" +
                "end ) as SaleValueNoTicketPrinted%7$s, \n" +
            "sum(0) as SaleValueReinbursation%7$s, \n" +
            "sum( \n" +
                "case when \n" +
                    "  (sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "    0 \n" +
                "else \n" +
                    "    round(di.BUY_PRICE * sci.delta_quantity / m.factor , 4)" +
                    "/ (1 + di.VAT/100.00) \n" +
                "END ) as SupplierValueNoVAT%7$s, \n" +
            "sum( \n" +
                "case when \n" +
                    "  (sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "    0 \n" +
                "else \n" +
                    "    round(di.BUY_PRICE * sci.delta_quantity / m.factor, 2) \n" +
                "END ) as SupplierValue%7$s \n" +
          "FROM `article` a \n" +
          "INNER JOIN `sale_item` si on (si.article_id = a.id) \n" +
          "INNER JOIN `sale_cor_item` sci on (sci.sale_item_id = si.id) and (sci.pharm_id = si.pharm_id) \n" +
          "INNER JOIN `sale_cor` sc on (sc.id = sci.SALE_COR_ID) and (sc.pharm_id = sci.pharm_id) and (sc.document_date between '%2$s' and '%3$s') %9$s \n" +
          "INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) %5$s \n" +
          "INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
          "INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
          "INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
          "WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
          "GROUP BY Date(SC.Document_Date) \n";

    /**
     * Daily sales report with profit, built in three levels. The innermost union adds per-day sale
     * rows to REAL_BY_DAYS_CORRECTIONS_ADDITION rows. PR then sums both kinds of row for each
     * Sale_Date. Pr1 adds ProfitValue and ProfitPercent and sorts by date. Reimbursed amounts are
     * taken off the price before the discount factor and added back undiscounted. Without VAT:
     * round(2.00, 2) / 1.2 gives 1.6667, which is not rounded again. %4$s and %5$s extend the sale
     * join condition and %1$s, %10$s, %11$s follow the WHERE pharmacy test, so each must be empty
     * or start with AND. %8$s directly follows SupplierValue.
     */
    public static final String REAL_BY_DAYS = "SELECT \n" +
            "  Pr1.*, \n" +
            "  Round(sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s), 2) as ProfitValue%7$s, \n" +
            "  CASE WHEN sum(Pr1.SupplierValueNoVAT%7$s) <> 0 then \n" +
            "    Round(100 * (sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s)) / sum(SupplierValueNoVAT%7$s),2) \n" +
            "  ELSE \n" +
            "    100.0 \n" +
            "  END AS ProfitPercent%7$s \n" +
            "FROM ( \n" +
            "SELECT \n" +
            "Pr.Sale_Date, \n" +
            "sum(SaleValueNoVAT%7$s) SaleValueNoVAT%7$s, \n" +
            "sum(SaleValue%7$s) SaleValue%7$s, \n" +
            "sum(SaleValueTicketPrinted%7$s) SaleValueTicketPrinted%7$s, \n" +
            "sum(SaleValueNoTicketPrinted%7$s) SaleValueNoTicketPrinted%7$s, \n" +
            "sum(SaleValueReinbursation%7$s) SaleValueReinbursation%7$s, \n" +
            "sum(SupplierValueNoVAT%7$s) SupplierValueNoVAT%7$s, \n" +
            "sum(SupplierValue%7$s) SupplierValue%7$s \n" +
            "  %8$s \n" +
            "FROM \n" +
            "  (SELECT \n" +
            "    Date(S.Sale_Date) as Sale_Date, \n" +
            "    SUM( \n" +
            " round( \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            ", 2) / (1 + (si.vat/100))         ) + sum(round(ifNull(pi1.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)/ (1 + (si.vat/100))) \n" +
            "as SaleValueNoVAT%7$s, \n" +
            "    SUM( \n" +
            " round( \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0))  * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            ", 2)" +
            "       ) + sum(round(ifNull(pi1.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)) \n" +
            " as SaleValue%7$s, \n" +
            "    SUM(\n" +
            "  round( \n" +
            " case when S.is_ticket_printed = 'T' then \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            "        else \n" +
            "          0 \n" +
            "        end \n" +
            ", 2)       ) as SaleValueTicketPrinted%7$s, \n" +
            "    SUM(\n" +
            " round( \n" +
            "  case when S.is_ticket_printed = 'F' then \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            "        else \n" +
            "          0 \n" +
            "        end \n" +
            ", 2)       ) as SaleValueNoTicketPrinted%7$s, \n" +
            "    SUM(\n" +
            "  round( \n" +
            "  ifNull(pi1.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor \n" +
            ", 2)       ) as SaleValueReinbursation%7$s, \n" +
            "    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 4)/(1 + (di.vat/100))) SupplierValueNoVAT%7$s, \n" +
            "    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue%7$s \n" +
            "FROM `article` a \n" +
            "INNER JOIN `sale_item` si on (a.`id` = si.`article_id`) \n" +
            "LEFT OUTER JOIN `prescription_item` pi1 on (pi1.id = si.id) and (pi1.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) and (s.sale_date between '%2$s' and '%3$s') %4$s %5$s \n" +
            "INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
            "INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
            "INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
            "INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
            "GROUP BY Date(S.Sale_Date) \n" +
            "UNION ALL \n" +
            REAL_BY_DAYS_CORRECTIONS_ADDITION +
            ") PR \n" +
            "GROUP BY PR.Sale_Date \n" +
            ") Pr1 \n" +
            "group by pr1.Sale_Date \n" +
            "ORDER BY PR1.Sale_Date";


    /**
     * Per-article totals from sale corrections, appended after UNION ALL in REAL_BY_ARTICLES, so
     * its thirteen columns line up with that query's sale branch. ArticleNZOKCode is a null
     * placeholder because article_nzok is not joined here. SoldQuantity sums DELTA_QUANTITY /
     * factor, and SQL SUM skips the NULL quantities of price-only corrections, so those change
     * value but not quantity. Value columns follow the same price-only or quantity-delta rule, and
     * the same discount-method choice, as the per-day correction query. Rows are grouped by
     * article id, name, measure name and atomic factor. Supplier columns are zero for price-only
     * corrections.
     */
    public static final String REAL_BY_ARTICLES_CORRECTIONS_ADDITION =   "SELECT \n" +
            "a.id ArticleID, \n" +
            "null ArticleNZOKCode, \n" +
            "a.cyr_name ArticleCyrName, \n" +
            "mn.name MeasureName, \n" +
            "m.factor MeasureFactor, \n" +
            "sum(sci.DELTA_QUANTITY / m.factor) as SoldQuantity%7$s, \n" +
            "sum( \n" +
            "case when \n" +
                "(sci.delta_price IS NOT NULL AND \n" +
                "    sci.DELTA_QUANTITY IS NULL) then \n" +
                "      round( \n" +
                "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                "     * (CASE \n" +
                "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                "        ELSE \n" +
                "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                "        END) " +
                " , 2)" +
                "/ (1 + si.VAT/100.00) \n" +
            "else \n" +
                "  round( \n" +
                "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                "     * (CASE \n" +
                "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                "        ELSE \n" +
                "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                "        END) " +
                " , 2)" +
                "/ (1 + si.VAT/100.00) \n" +
            "END ) as SaleValueNoVAT%7$s, \n" +
            "sum( \n" +
            "case when \n" +
                "(sci.delta_price IS NOT NULL AND \n" +
                "    sci.DELTA_QUANTITY IS NULL) then \n" +
                "      round( \n" +
                "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                "     * (CASE \n" +
                "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                "        ELSE \n" +
                "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                "        END) , 2) \n" +
            "else \n" +
                "  round( \n" +
                "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                "     * (CASE \n" +
                "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                "        ELSE \n" +
                "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                "        END) , 2) \n" +
            "END ) as SaleValue%7$s, \n" +
            "sum( case when s.IS_TICKET_PRINTED = 'T' then \n" +
                "  ( \n" +
                "case when \n" +
                    "(sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "      round( \n" +
                    "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "else \n" +
                    "  round( \n" +
                    "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "END ) \n" +
            "else \n" +
                "  0 \n" +
            "end ) as SaleValueTicketPrinted%7$s, \n" +
            "sum( case when s.IS_TICKET_PRINTED = 'F' then \n" +
                "  ( \n" +
                "case when \n" +
                    "(sci.delta_price IS NOT NULL AND \n" +
                    "    sci.DELTA_QUANTITY IS NULL) then \n" +
                    "      round( \n" +
                    "    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "else \n" +
                    "  round( \n" +
                    "    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
                    "     * (CASE \n" +
                    "        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
                    "          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
                    "        ELSE \n" +
                    "          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
                    "        END) , 2) \n" +
                "END ) \n" +
            "else \n" +
                "  0 \n" +
            "end ) as SaleValueNoTicketPrinted%7$s, \n" +
            "sum(0) as SaleValueReinbursation%7$s, \n" +
            "sum( \n" +
            "case when \n" +
                "  (sci.delta_price IS NOT NULL AND \n" +
                "    sci.DELTA_QUANTITY IS NULL) then \n" +
                "    0 \n" +
            "else \n" +
                "    round(di.BUY_PRICE * sci.delta_quantity / m.factor , 4)" +
                "/ (1 + si.VAT/100.00) \n" +
            "END ) as SupplierValueNoVAT%7$s, \n" +
            "sum( \n" +
            "case when \n" +
                "  (sci.delta_price IS NOT NULL AND \n" +
                "    sci.DELTA_QUANTITY IS NULL) then \n" +
                "    0 \n" +
            "else \n" +
                "    round(di.BUY_PRICE * sci.delta_quantity / m.factor, 2) \n" +
            "END ) as SupplierValue%7$s \n" +
          "FROM `article` a \n" +
          "INNER JOIN `sale_item` si on (si.article_id = a.id) \n" +
          "INNER JOIN `sale_cor_item` sci on (sci.sale_item_id = si.id) and (sci.pharm_id = si.pharm_id) \n" +
          "INNER JOIN `sale_cor` sc on (sc.id = sci.SALE_COR_ID) and (sc.pharm_id = sci.pharm_id) and (sc.document_date between '%2$s' and '%3$s') %9$s \n" +
          "INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) %5$s \n" +
          "INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
          "INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
          "INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
          "INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
          "WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
          "GROUP BY a.id, a.cyr_name, mn.name, m.factor \n";

    /**
     * Per-article sales report with profit. The first branch reads sale items dated BETWEEN %2$s
     * and %3$s and takes the optional NZOK code from a left join, so articles without one still
     * appear. The correction rows from REAL_BY_ARTICLES_CORRECTIONS_ADDITION are unioned in. PR
     * groups by id, name, measure name and factor but not by code, so a sale row and a correction
     * row for the same article merge into one. Supplier no-VAT cost divides the buy price by VAT
     * before rounding to four places. ProfitPercent becomes 100.0 when summed supplier cost is
     * zero.
     */
    public static final String REAL_BY_ARTICLES = "SELECT \n" +
            "  Pr1.*, \n" +
            "  Round(sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s), 2) as ProfitValue%7$s, \n" +
            "  CASE WHEN sum(Pr1.SupplierValueNoVAT%7$s) <> 0 then \n" +
            "    Round(100 * (sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s)) / sum(SupplierValueNoVAT%7$s),2) \n" +
            "  ELSE \n" +
            "    100.0 \n" +
            "  END AS ProfitPercent%7$s \n" +
            "FROM ( \n" +
            "SELECT \n" +
            "Pr.ArticleID, \n" +
            "Pr.ArticleNZOKCode, \n" +
            "Pr.ArticleCyrName, \n" +
            "Pr.MeasureName, \n" +
            "Pr.MeasureFactor, \n" +
            "sum(Pr.SoldQuantity%7$s) SoldQuantity%7$s, \n" +
            "sum(Pr.SaleValueNoVAT%7$s) SaleValueNoVAT%7$s, \n" +
            "sum(Pr.SaleValue%7$s) SaleValue%7$s, \n" +
            "sum(Pr.SaleValueTicketPrinted%7$s) SaleValueTicketPrinted%7$s, \n" +
            "sum(Pr.SaleValueNoTicketPrinted%7$s) SaleValueNoTicketPrinted%7$s, \n" +
            "sum(Pr.SaleValueReinbursation%7$s) SaleValueReinbursation%7$s, \n" +
            "sum(Pr.SupplierValueNoVAT%7$s) SupplierValueNoVAT%7$s, \n" +
            "sum(Pr.SupplierValue%7$s) SupplierValue%7$s \n" +
            " %8$s \n" +
            "FROM \n" +
            "  (SELECT \n" +
            "    a.id ArticleID, \n" +
            "    an.nzok_code ArticleNZOKCode, \n" +
            "    a.cyr_name ArticleCyrName, \n" +
            "    mn.name MeasureName, \n" +
            "    m.factor MeasureFactor, \n" +
            "    SUM(si.GIVEN_QUANTITY / m.factor) SoldQuantity%7$s, \n" +
            "    SUM( \n" +
            " round( \n" +
            "        (si.UNIT_SALE_PRICE  - ifNull(pi.UNIT_REIMBURSATION_PRICE,0) ) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            ", 2) / (1 + (si.vat/100)) \n" +
            "        ) + sum(round(ifNull(pi.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)/ (1 + (si.vat/100))) \n" +
            " as SaleValueNoVAT%7$s, \n" +
            "    SUM( \n" +
            " round( \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi.UNIT_REIMBURSATION_PRICE,0))  * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            ", 2) \n" +
            "      )  + sum(round(ifNull(pi.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)) \n" +
            " as SaleValue%7$s, \n" +
            "    SUM(\n" +
            " round( \n" +
            "  case when S.is_ticket_printed = 'T' then \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            "        else \n" +
            "          0 \n" +
            "        end \n" +
            ", 2) \n" +
            "      ) as SaleValueTicketPrinted%7$s, \n" +
            "    SUM(\n" +
            " round( \n" +
            "  case when S.is_ticket_printed = 'F' then \n" +
            "        (si.UNIT_SALE_PRICE - ifNull(pi.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
            "         * (CASE \n" +
            "            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
            "              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
            "            ELSE \n" +
            "              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
            "            END) \n" +
            "        else \n" +
            "          0 \n" +
            "        end \n" +
            ", 2) \n" +
            "      ) as SaleValueNoTicketPrinted%7$s, \n" +
            "    SUM(\n" +
            " round( \n" +
            "  ifNull(pi.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor \n" +
            ", 2) \n" +
            "      ) as SaleValueReinbursation%7$s, \n" +
            "    Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor, 4)) SupplierValueNoVAT%7$s, \n" +
            "    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue%7$s \n" +
            "FROM `article` a \n" +
            "LEFT OUTER JOIN `article_nzok` an on (an.id = a.id) \n" +
            "INNER JOIN `sale_item` si on (a.id = si.article_id) \n" +
            "LEFT OUTER JOIN `prescription_item` pi on (pi.id = si.id) and (pi.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) and (s.sale_date between '%2$s' and '%3$s') %4$s %5$s \n" +
            "INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
            "INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
            "INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
            "INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
            "WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
            "GROUP BY a.id, an.nzok_code, a.cyr_name, mn.name, m.factor \n" +
            "UNION ALL \n" +
            REAL_BY_ARTICLES_CORRECTIONS_ADDITION +
            ") PR \n" +
            "GROUP BY PR.ArticleID, PR.ArticleCyrName, PR.MeasureName, PR.MeasureFactor \n" +
            ") PR1 \n" +
            "GROUP BY PR1.ArticleID, PR1.ArticleCyrName, PR1.MeasureName, PR1.MeasureFactor";
}

/*
 * Defines the shared constants the rest of the program reads directly. These include request paths
 * and JSP page names, session and request attribute keys, request parameter names, and user-facing
 * messages and menu captions. It also holds report identifiers with their display names, AJAX
 * command keys, date patterns, default numeric values and a hard-coded tree of permission entries.
 * Every member is public static final, so callers use the values without creating an instance. The
 * String and primitive constants are compile-time constants that Java inlines into the classes
 * that use them, so changing a value means recompiling those classes too.
 */
package dortetor;

/**
 * Has no instance state and no methods; every member here is a static constant.
 */
public class IConstants {
    
    /**
     * Action names for the login and logout requests, kept separate from the JSP page names below.
     */
    public static final String LOGIN_URL = "doLogin";
    public static final String LOGOUT_URL = "doLogout";
    public static final String EMPTY_URL = "";
    
    /**
     * Page names the program forwards or redirects to; each is a bare file name with no folder.
     */
    public static final String LOGIN_FORM = "login.jsp";
    public static final String MAIN_FORM = "main.jsp";
    public static final String NO_PERMISSION_FORM = "no_permission.jsp";
    
    /**
     * Attribute keys; these three use the constant's own name as the key text, so the key stays
     * readable when inspected in a session.
     */
    public static final String CURRENT_USER = "CURRENT_USER";
    public static final String LAST_ERROR = "LAST_ERROR";
    public static final String ORIGINAL_URL = "ORIGINAL_URL";
    
    public static final String FORUM_MESSAGES = "MESSAGES";
    
    public static final String USER_PARAM = "username";
    public static final String PASSWORD_PARAM = "password";
    public static final String ID_PARAM = "id";
    
    public static final String SUBJECT_PARAM = "subject";
    public static final String CONTENTS_PARAM = "contents";
    
    public static final String DB_CONNECTION = "db_connection";
    public static final String CURRENT_USER_ID = "CURRENT_USER_ID";
    
    /**
     * Message text shown to the user, in Bulgarian like the rest of the interface text in this
     * class.
     */
    public static final String LOGIN_ERROR = "Неправилна парола!";
    public static final String NO_PERMISSION_ERROR = "Нямате право да използвате приложението \"Аптека Централ\"!";
    public static final String NO_PERMISSION_FOR_THIS_MODULE_ERROR = "Нямате право да използвате тази функция на програмата.";
    public static final String NO_PERMISSION_LABEL = "Нямате право да използвате";
    
    /**
     * File-name endings written in lower case with the leading dot included, such as ".css".
     */
    public static final String[] PERMITTED_ITEMS = new String[] {
        ".css", ".jpg", ".bmp", ".gif"
    };
    
    /**
     * Self-join on app_user: each row whose group_id is set is paired with the app_user row whose
     * id equals that group_id. This yields the user's name, the group row's name and the user's
     * comment. Rows with a null group_id are dropped, both by the where clause and by the inner
     * join.
     */
    public static final String APP_USERS_CENTRAL_VIEW_SQL = "select a1.name user_name, a2.name group_name, a1.comment " +
            "from app_user a1 inner join app_user a2 on (a2.id = a1.group_id) " +
            "where a1.group_id is not null";
    
    /**
     * Captions match the three selected columns by position (name, group, comment), so the array
     * and the select list must change together.
     */
    public static final String[] APP_USERS_CENTRAL_VIEW_CAPTIONS = new String[] {"Име", "Група", "Описание"};
     
    /**
     * Several ids here share the value 0 (also CENTRAL_PHARM_ID below) but stand for different
     * things, so one cannot replace another.
     */
    public static final int RESERVED_GROUP_ID = 0;
    public static final int SELECT_PRODUCER_ID = 0;
    public static final int UNKNOWN_SHELF_ID = 1;
    
    /**
     * Stored as 20.0 rather than 0.20, so the value is on a percentage scale.
     */
    public static final float DEFAULT_VAT = 20.0f;
    public static final int DEFAULT_MIN_RESERVE = 1;
    public static final int DEFAULT_MAX_RESERVE = 1;
    
    public static final int NORMAL_PRESCRIPTION_TYPE_ID = 1;  
    public static final int PRODUCT_GROUP_ID_DRUGS = 1;
    
    /**
     * Session keys for objects being edited or viewed; each value is distinct, so edits of
     * different kinds in one session do not overwrite each other.
     */
    public static final String ARTICLE_EDIT_SESSION_OBJECT = "edit_article_object";
    public static final String NOM_FILTER_SESSION_OBJECT = "nom_filter";
    public static final String ARTICLE_GROUP_EDIT_SESSION_OBJECT = "edit_article_group_object";
    public static final String SUPPLIER_EDIT_SESSION_OBJECT = "edit_supplier_object";
    public static final String PRODUCER_EDIT_SESSION_OBJECT = "edit_producer_object";
    public static final String MEASURE_NAME_EDIT_SESSION_OBJECT = "edit_measure_name_object";
    public static final String PHARMACY_EDIT_SESSION_OBJECT = "edit_pharmacy_object";
    
    public static final String REPORT_SESSION_OBJECT = "report_object";
    public static final String APP_USER_EDIT_SESSION_OBJECT = "app_user_object";
    public static final String ORDER_EDIT_SESSION_OBJECT = "order_object";
    
    public static final String DELIVERY_EDIT_SESSION_OBJECT = "delivery_object";
    public static final String DELIVERY_PAYMENTS_EDIT_SESSION_OBJECT = "del_payments_object";
    
    /**
     * Relative folder with a trailing slash, so concatenation gives paths such as
     * "images/btnOK1.png" with no extra separator.
     */
    public static final String IMAGES_FOLDER = "images/";
    
    public static final String OK_BUTTON_ICO_URL = IMAGES_FOLDER + "btnOK1.png";
    public static final String CANCEL_BUTTON_ICO_URL = IMAGES_FOLDER + "btnCancel1.png";
    public static final String ERROR_MSG_ICO_URL = IMAGES_FOLDER + "errDlg.png";
    
    public static final String NOM_ADD_BUTTON_URL = IMAGES_FOLDER + "nom_add.png";
    public static final String NOM_EDIT_BUTTON_URL = IMAGES_FOLDER + "nom_edit.png";
    public static final String NOM_DELETE_BUTTON_URL = IMAGES_FOLDER + "nom_delete.png";
    
    public static final String UNDER_CONSTRUCTION_URL = IMAGES_FOLDER + "underConstruction1.jpg";
    public static final String USER_GROUP_URL = IMAGES_FOLDER + "users-32x32.png";
    public static final String SECURITY_ICO_URL = IMAGES_FOLDER + "key_ico.png";
    
    public static final String SORT_ASC_URL = IMAGES_FOLDER + "sort_asc1.gif";
    public static final String SORT_DESC_URL = IMAGES_FOLDER + "sort_desc1.gif";
    
    /**
     * Request parameter that carries one of the report identifiers defined below.
     */
    public static final String REPORT_NAME_PARAM = "rptName";
    
    /**
     * Each report has an identifier string paired with a display-name constant, and *_MENU strings
     * group related reports under one caption.
     */
    public static final String RPT_AVAILABILITY_BY_ARTICLES = "rptAvlblQntByArts";
    public static final String RPT_AVAILABILITY_MENU = "Стокова наличност";
    
    public static final String RPT_AVAIL_BY_ARTS_DISPL_NAME = "Стокова наличност - обобщена";
    public static final String RPT_AVAIL_BY_PARCELS_DISPL_NAME = "Стокова наличност - по партиди";
    
    public static final String RPT_AVAILABILITY_BY_PARCELS = "rptAvlblQntByPrcls";

    public static final String RPT_SALE_STAT_BY_ARTICLES = "rptSaleStatByArts";
    public static final String RPT_SALE_STAT_BY_ARTICLES_DISPL_NAME = "Статистика на продажбите - по стоки";
    
    public static final String RPT_REAL_MENU = "Реализация за период от време";
    public static final String RPT_REAL_BY_DAYS = "rptRealByDays";
    public static final String RPT_REAL_BY_DAYS_DISPL_NAME = "Реализация по дни";
    public static final String RPT_REAL_BY_ARTICLES = "rtpRealByArticles";
    public static final String RPT_REAL_BY_ARTICLES_DISPL_NAME = "Реализация по позиции";

    public static final String RPT_DNEVNIK_NA_POKUPKITE = "rptDnevnikNaPokupkite";
    public static final String RPT_DNEVNIK_NA_POKUPKITE_DISPL_NAME = "Дневник на покупките";
    
    public static final String RPT_SUPPLIER_PAYMENTS = "rptSupplierPayments";
    public static final String RPT_SUPPLIER_PAYMENTS_DISPL_NAME = "Плащания към доставчици";
    
    public static final String RPT_RECAPITULACIA = "rptRecapitulacia";
    public static final String RPT_RECAPITULACIA_DISPL_NAME = "Рекапитулация";
    
    public static final String RPT_EXPIRYING_ARTICLES = "rptExpiryingArticles";
    public static final String RPT_EXPIRYING_ARTICLES_DISPL_NAME = "Стоки с изтичащ срок на годност";
    
    public static final String RPT_DISCHARGES_STATS = "rptDischargesStats";
    public static final String RPT_DISCHARGES_STATS_DISPL_NAME = "Статистика на изписванията";
    
    public static final String RPT_SALE_INVOICES_LIST_MENU = "Опис на фактури към продажби";
    public static final String RPT_SALE_INVOICES_LIST_GENERAL = "rptSaleInvoicesListGeneral";
    public static final String RPT_SALE_INVOICES_LIST_GENERAL_DISPL_NAME = 
            "Опис на фактури към продажби (обобщено)";
    
    public static final String RPT_PRICE_LIST = "rptPriceList";
    public static final String RPT_PRICE_LIST_DISPL_NAME = "Ценоразпис";
    
    public static final String RPT_ORDER_PREVIEW = "rptOrderPreview";
    public static final String RPT_ORDER_PREVIEW_DISPL_NAME = "Заявка за доставка";
    
    public static final String RPT_TRANSFER_MENU = "Вътрешно движение";
    public static final String RPT_TRANSFER_TOTALS = "rptTrnsfrTotals";
    public static final String RPT_TRANSFER_TOTALS_DISPL_NAME = "Вътрешно движение - обобщено";
    public static final String RPT_TRANSFER_BY_ARTICLES_DISPL_NAME = "Вътрешно движение - по позиции";
    public static final String RPT_TRANSFER_BY_ARTICLES = "rptTrnsfrByArts";
    
    public static final String RPT_TEST = "rptTestReport";
    public static final String RPT_TEST_DISPL_NAME = "Тестова справка";
    
    /**
     * Context path with a leading slash and no trailing slash.
     */
    public static final String AJAX_BASE_URL = "/DorteTor";

    /**
     * Parameter names for an AJAX command and its argument; the *_REQUEST_KEY values are the
     * command names sent in that key.
     */
    public static final String AJAX_CMD_KEY_PARAM = "getAjaxCmdKey";
    public static final String AJAX_CMD_VALUE_PARAM = "getAjaxCmdValue";
    public static final String AJAX_GET_ARTICLE_CYR_NAME_BY_ID_REQUEST_KEY = "getArticleCyrNameById";
    public static final String AJAX_GET_ARTICLE_NAME_BY_ID_REQUEST_KEY = "getArticleNameById";
    public static final String AJAX_GET_ARTICLE_NAME_BY_ID_OR_OTHER_REQUEST_KEY = "getArticleNameBySpecialKey";
    public static final String AJAX_GET_SUPPLIER_NAME_BY_ID_REQUEST_KEY = "getSupplierNameById";
    
    /**
     * Marker name for a report's print mode.
     */
    public static final String REPORT_PRINT_MARKER = "print_marker";
    
    /**
     * Number of rows in one grid page.
     */
    public static final int GRID_ROW_COUNT = 30;
    
    public static final String LOGIN_JSP_TITLE = "Аптека Централ - Вход";
    public static final String LOGIN_JSP_PASSWORD = "Парола";
    public static final String LOGIN_JSP_USER_NAME = "Име";
    public static final String LOGIN_JSP_LOGIN_BTN_CAPTION = "Влез";
    
    public static final String ERROR_CONNECTING_TO_DB = "Грешка при свързването с Базата Данни. Моля, свържете се с администратора.";
    
    public static final String HEADER_APP_NAME = "Аптека Централ";
    
    public static final String FOOTER_JSP_USER = "Потребител";
    public static final String FOOTER_JSP_LOGOUT = "изход";
    
    public static final String ERROR_MSG_JSP_ERROR = "Грешка";
    public static final String ERROR_JSP_ERROR = "Грешка при изпълнението!";
    
    public static final String MENU_ORDERS = "Заявки";
    public static final String MENU_DELIVERIES = "Доставки";
    public static final String MENU_SALES = "Продажби";
    public static final String MENU_REPORTS = "Справки";
    public static final String MENU_NOMENCLATURES = "Номенклатури";
    public static final String MENU_SETTINGS = "Настройки";
    
    public static final String MENU_LOGOUT = "Изход";
    public static final String MENU_PAYMENTS = "Плащания";
    public static final String MENU_EXPENSES = "Разходи";
    public static final String MENU_TRANSFER = "Трансфер";
    
    /**
     * CSS width string that already includes its "px" unit, so it can be written straight into a
     * style value.
     */
    public static final String MENU_DEFAULT_BLOCKS_WIDTH = "430px";
    
    /**
     * Nomenclature identifiers numbered 1 to 6 with no repeats, so each one picks out a single
     * nomenclature.
     */
    public static final int ARTICLE_NOM_ID = 1;
    public static final int ARTICLE_GROUP_NOM_ID = 2;
    public static final int SUPPLIER_NOM_ID = 3;
    public static final int PRODUCER_NOM_ID = 4;
    public static final int MEASURE_NAME_NOM_ID = 5;
    public static final int SQL_OR_OTHER_CMD_NOM_ID = 6;
    
    /**
     * Plural display names for the nomenclatures; the *_SINGLE_DISPLAY_NAME group below holds the
     * singular form of each.
     */
    public static final String ARTICLE_NOM_DISPLAY_NAME = "Стоки";
    public static final String ARTICLE_GROUP_NOM_DISPLAY_NAME = "Групи стоки";
    public static final String SUPPLIER_NOM_DISPLAY_NAME = "Доставчици";
    public static final String PRODUCER_NOM_DISPLAY_NAME = "Производители";
    public static final String MEASURE_NAME_NOM_DISPLAY_NAME = "Мерни единици";
    
    public static final String MEASURE_NOM_DISPLAY_NAME = "Мерни единици - стока";
    
    public static final String ARTICLE_NOM_SINGLE_DISPLAY_NAME = "Стока";
    public static final String ARTICLE_GROUP_NOM_SINGLE_DISPLAY_NAME = "Група стоки";
    public static final String SUPPLIER_NOM_SINGLE_DISPLAY_NAME = "Доставчик";
    public static final String PRODUCER_NOM_SINGLE_DISPLAY_NAME = "Производител";
    public static final String MEASURE_NAME_NOM_SINGLE_DISPLAY_NAME = "Мерна единица";
    public static final String MEASURE_NOM_SINGLE_DISPLAY_NAME = "Мерна единица - стока";
    
    public static final String ACTION_REQUESTS_NAME = "Заявки за промяна на номенклатурата";
    public static final String MENU_APP_USERS = "Потребители";
    public static final String MENU_PHARMACIES = "Аптеки";
    public static final String MENU_FREE_DELIVERIES = "Свободна продажба";
    
    public static final String MENU_NZOK_DELIVERIES = "НЗОК";
    
    public static final String DELIVERY_TYPE_FREE_NAME = "Свободна продажба";
    public static final String DELIVERY_TYPE_NZOK_NAME = "НЗОК";
    
    /**
     * Codes 1, 2 and 3 for insert, update and delete change requests.
     */
    public static final int ACTION_REQUEST_INSERT = 1;
    public static final int ACTION_REQUEST_UPDATE = 2;
    public static final int ACTION_REQUEST_DELETE = 3;
    
    public static final String NOM_EDIT_EXCEPTION = "Грешка при редактиране на номенклатура";
    public static final String ACTION_REQUEST_EXCEPTION = "Грешка при заявка за промяна на номенклатура";
    
    /**
     * Format string with positional arguments and an embedded line break. For example,
     * String.format(ACT_REQ_DELETION_ALREADY_REQUESTED, item, nomName) puts item at %1$s and
     * nomName at %2$s, with the second part on a new line.
     */
    public static final String ACT_REQ_DELETION_ALREADY_REQUESTED = "Изтриването на позицията %1$s \n" +
            "от номенклатура на %2$s вече е заявено!";
    
    public static final String DELIVERY_TYPE_NOT_SELECTED_ERROR = "Не е избран тип на доставката!";
    
    /**
     * Pharmacy id 0, paired with the two "central" labels used as pharmacy and user names on
     * change requests.
     */
    public static final int CENTRAL_PHARM_ID = 0;
    public static final String ACTION_REQUEST_PHARM_NAME_CENTRAL = "Централ";
    public static final String ACTION_REQUEST_USER_NAME_CENTRAL = "Централ";
    
    /**
     * java.text.SimpleDateFormat patterns: day.month.four-digit year with 24-hour time, the date
     * alone, month.two-digit year, and year-month-day for SQL text.
     */
    public static final String DATE_FORMAT_STR = "dd.MM.yyyy HH:mm:ss";
    public static final String SHORT_DATE_FORMAT_STR = "dd.MM.yyyy";
    public static final String MONTH_YEAR_DATE_FORMAT_STR = "MM.yy";
    public static final String SQL_DATE_FORMAT_STR = "yyyy-MM-dd";
    
    /**
     * Labels for a change request's state, processed or still in processing.
     */
    public static final String ACTION_REQUEST_PROCESSED_LABEL = "Приключена";
    public static final String ACTION_REQUEST_UNPROCESSED_LABEL = "Обработка";
    
    public static final String LABEL_YES = "Да";
    public static final String LABEL_NO = "Не";
    
    public static final String SELECT_ARTICLE_LABEL = "Изберете стока";
    
    /**
     * Format string whose %1$s takes the article name; the second sentence follows after an
     * embedded line break.
     */
    public static final String ERROR_ARTICLE_NOT_NZOK = "Стоката %1$s не е от списъка на НЗОК!\n" +
                                                        "В доставка по здравна каса можете да доставяте само стоки от този списък.";
    
    public static final String ERROR_ARTICLE_NOT_ACTIVE = "Стоката не е активна! Не може да се доставя или редактира.Опитайте да я изтриете или да я инвентаризирате.";
    
    /**
     * Separator character placed between quantity parts in a quantity string.
     */
    public static final String QUANTITY_SEPARATOR = "/";
    
    public static final String ERROR_NO_VALUE = "Не е въведена стойност!";
    public static final String ERROR_INVALID_QUANTITY_STRING = "Невалидна стойност!";
    public static final String ERROR_LOADING_GENERAL_OPTIONS = "Грешка при четене на настройките!";
    
    /**
     * Confirmation question that ends by asking whether to limit the sale price to the maximum.
     */
    public static final String sDeliveryDirectSaleNoPrescriptionMedicineHighPriceWarning = "Продажната цена надвишава максималната цена на стоката според списъка на лекарствените продукти, които се отпускат без лекарско предписание! Желаете ли цената да бъде ограничена до максималната?";
    
    public static final String UNDER_CONSTRUCTION_STRING = "В процес на разработка...";
    
    public static final String VIEW_PASS_STR = "[$samepwd]";
    
    /**
     * Request parameter names for the sort field and sort direction.
     */
    public static final String SORT_FIELD_PARAM_NAME = "sortfld";
    public static final String SORT_DIR_PARAM_STR = "srtd";
    
    /**
     * Sort parameter names for two specific grids, kept apart so each grid keeps its own sort
     * state.
     */
    public static final String ORDER_MASTER_GRID_SORT_PARAM = "ordmgsf";
    public static final String DEL_PAY_GRID_SORT_PARAM = "dpgps";
    
    /**
     * Permission tree. Each row holds five strings: id, parent id, name, description and a final
     * "0". Roots have the text "NULL" as parent, not Java null, so code reading this must compare
     * against that text. Ids 1 and 200 are the roots; 201 to 206 and 1000 hang under 200, and the
     * 24xx, 25xx and 26xx rows hang under 204, 205 and 206. Rows are not sorted by id (2412 and
     * 2413 come last), but every parent row appears before its children.
     */
    public static final String[][] POLICY_OBJECTS = {
        {"1", "NULL", "Security Manager", "Модул за права", "0"},
        {"200", "NULL", "Аптека Централ", "Аптека Централ", "0"},
        {"201", "200", "Заявки", "Извършване на заявки", "0"},
        {"202", "200", "Плащания", "Извършване на плащания", "0"},
        {"203", "200", "Трансфер", "Извършване на трансфери", "0"},
        {"204", "200", "Справки", "Изполване на справки", "0"},
        {"205", "200", "Номенклатури", "Редакция на номенклатури", "0"},
        {"206", "200", "Настройки", "Редакция на настройките", "0"},
        {"1000", "200", "Други права", "Други права за програмата", "0"},
        {"2400", "204", "Стокова наличност - обобщена", "", "0"},
        {"2401", "204", "Стокова наличност - по партиди", "", "0"},
        {"2402", "204", "Статистика на продажбите - по стоки", "", "0"},
        {"2403", "204", "Реализация по дни", "", "0"},
        {"2404", "204", "Реализация по позиции", "", "0"},
        {"2405", "204", "Дневник на покупките", "", "0"},
        {"2406", "204", "Плащания към доставчици", "", "0"},
        {"2407", "204", "Рекапитулация", "", "0"},
        {"2408", "204", "Стоки с изтичащ срок на годност", "", "0"},
        {"2409", "204", "Статистика на изписванията", "", "0"},
        {"2410", "204", "Опис на фактури към продажби (обобщено)", "", "0"},
        {"2411", "204", "Ценоразпис", "", "0"},
        {"2500", "205", "Стоки", "Редакция на стоки", "0"},
        {"2501", "205", "Групи стоки", "Редакция на групи стоки", "0"},
        {"2502", "205", "Доставчици", "Редакция на доставчици", "0"},
        {"2503", "205", "Производители", "Редакция на производители", "0"},
        {"2504", "205", "Мерни единици", "Редакция на мерни единици", "0"},
        {"2505", "205", "Заявки за промяна на номенклатурата", "Преглед на списък заявки за промяна на номенклатурата", "0"},
        {"2600", "206", "Потребители", "Редакция на потребители", "0"},
        {"2601", "206", "Аптеки", "Редакция на аптеки", "0"},
        {"2412", "204", "Вътрешно движение - обобщено", "", "0"},
        {"2413", "204", "Вътрешно движение - подробно", "", "0"},
    };
    
    /**
     * Parameter name for a message value passed in a request.
     */
    public static final String MESSAGE_PARAM_NAME = "msgParam";

}

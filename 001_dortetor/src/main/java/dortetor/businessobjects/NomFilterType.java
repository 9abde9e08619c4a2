/*
 * Constant set of filter categories, with UNKNOWN first at ordinal zero.
 */
package dortetor.businessobjects;

public enum NomFilterType {
	UNKNOWN,
	ARTICLE,
	ARTICLE_GROUP,
	SUPPLIER,
	PRODUCER,
	MEASURE_NAME,
	PHARMACY,
	APP_USERS,
	ORDER_LIST,
	DELIVERY_LIST,
	ACTION_REQUEST
}

/*
 * Lists the two kinds of delivery this code distinguishes.
 */
package dortetor.businessobjects;

public enum DELIVERY_TYPE {
	
		DIRECT_SALE,
		NZOK;
	
}

/*
 * Sort direction for SortField, which defaults to ASC.
 */
package dortetor.businessobjects;

public enum SortType {
	ASC, 
	DESC
}

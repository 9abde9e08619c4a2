/*
 * Footer computations; FooterField formats COUNT as an integer whatever the type.
 */
package dortetor.businessobjects;

public enum FooterFunctionType {
	STATIC_TEXT,
	SUM,
	COUNT,
	AVG,
	CALC_PERCENT_FIRST_SECOND_DIF_SECOND
	
}

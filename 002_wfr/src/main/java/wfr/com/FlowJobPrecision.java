/*
 * Names of the five time fields; each name() is compared with trt_tipo.
 */
package wfr.com;

public enum FlowJobPrecision {
	
	MINUTE,
	HOUR,
	DAY,
	MONTH,
	WEEKDAY

}

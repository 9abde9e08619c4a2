package wfr.util;

/**
 * Type of Functions.BRIDGED_FUNCTIONS. Nothing in this tree sets, reads or implements it.
 */
public interface BridgedFunctions {
}

package wfr.util;

/**
 * Elements of a SerializedList: the GUID names the file that holds the element.
 */
public interface GUIDInterface {

	String getGUID();
}

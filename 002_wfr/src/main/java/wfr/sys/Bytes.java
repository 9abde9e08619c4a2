package wfr.sys;

/**
 * File content kept in memory (instead of a temporary file) by BinaryData.
 */
public class Bytes {
	private byte[] bytes;

	public Bytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}

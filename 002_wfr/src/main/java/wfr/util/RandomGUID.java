package wfr.util;

import java.util.UUID;

/**
 * A new random GUID, upper case in the 8-4-4-4-12 form (for example
 * "3F2504E0-4F89-41D3-9A0C-0305E82C3301"). Used as file, folder, session and connection ids.
 */
public class RandomGUID {

	private final String guid = UUID.randomUUID().toString().toUpperCase();

	public static String newGUID() {
		return new RandomGUID().toString();
	}

	@Override
	public String toString() {
		return guid;
	}
}
